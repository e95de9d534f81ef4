/*
 * Checks that MainActivity's toolbar menu gains a cross-promotion group listing recommended apps,
 * each with an icon, and that choosing one opens its store page through an ACTION_VIEW Intent.
 * recommendedApps filters the menu by Constants.GROUPID_CROSSPROMO on every call, because items
 * and icons arrive after launch and each poll must see the current menu. titles turns items into
 * their text for comparison.
 */
package com.elnovik;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cross-promotion: the recommended apps whose Play Store page has an icon, in MainActivity's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CrossPromoTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void theMenuListsTheRecommendedAppsTheStoreHasAndATapOpensItsLink() throws Exception {
        server = ContentServer.start();
        MainActivity main = (MainActivity) launchFromSplash();
        // Items arrive after launch, so the test waits up to 10 seconds until at least one is in
        // the group.
        waitFor(() -> !recommendedApps(main).isEmpty(), 10000);
        assertEquals(Arrays.asList("ElnoVik Sports", "ElnoVik Weather"), titles(recommendedApps(main)));
        // each with the icon of its store page
        waitFor(() -> recommendedApps(main).stream().allMatch(item -> item.getIcon() != null), 5000);
        for (MenuItem item : recommendedApps(main)) {
            assertNotNull(item.getIcon());
        }
        // Calls the activity's handler directly with the second item, ElnoVik Weather, and reads
        // the Intent it started.
        main.onOptionsItemSelected(recommendedApps(main).get(1));
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.elnovik.weather", opened.getDataString());
    }

    /** The items of the toolbar's menu in the cross-promotion group. */
    private static List<MenuItem> recommendedApps(MainActivity main) {
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Items keep menu order, which the assertion on the exact title list depends on.
            if (menu.getItem(i).getGroupId() == Constants.GROUPID_CROSSPROMO) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    private static List<String> titles(List<MenuItem> items) {
        List<String> titles = new ArrayList<>();
        for (MenuItem item : items) {
            titles.add(item.getTitle().toString());
        }
        return titles;
    }
}
