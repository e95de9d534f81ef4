/*
 * Checks two settings screens reached from the main menu. With "skip to site" and "external
 * browser" both switched on, tapping the first feed card starts a browser ACTION_VIEW intent for
 * the item's web address. Then the night-mode switch is toggled on and off. Each state is read
 * through nightMode, first on the activity the application reports after recreation, then on a
 * freshly built MainActivity that is closed again at once.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.SearchTest.menu;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen from MainActivity's menu: its switches change what a card tap opens, and the theme. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SettingsTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void openOnSiteInTheBrowserStartsTheBrowserForACardAndNightModeSetsTheTheme() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        waitFor(() -> titles(main).size() == 10, 8000);
        // Runs the menu item's action as if it were chosen; flags 0 means no extra behaviour.
        menu(main).performIdentifierAction(R.id.action_settings, 0);
        // The settings views appear in main's own view hierarchy a moment after the action, so the
        // lookup is polled.
        waitFor(() -> main.findViewById(R.id.skip_to_site) != null, 2000);
        main.findViewById(R.id.skip_to_site).performClick();
        main.findViewById(R.id.external_browser).performClick();
        // Back leaves settings for the feed, whose RecyclerView is looked up next.
        main.onBackPressed();

        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // Child 0 is the first card bound in the feed, the item checked by the data URI below.
        feed.getChildAt(0).findViewById(R.id.parent).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://dailyplanet.example/news/10000"), browser.getData());

        // night mode: the settings screen's activity is recreated in the night theme, and the next screen starts in it
        menu(main).performIdentifierAction(R.id.action_settings, 0);
        waitFor(() -> main.findViewById(R.id.night_mode) != null, 2000);
        main.findViewById(R.id.night_mode).performClick();
        // The condition never holds, so the call only lets 500 ms pass for the recreation to run.
        waitFor(() -> false, 500);
        // After recreation the main reference points at the old instance, so the current activity
        // is taken from the application.
        Activity recreated = (Activity) ElnoVikApplication.getinstance().getActivityContext();
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightMode(recreated));
        assertEquals(Configuration.UI_MODE_NIGHT_YES, nightModeOfTheNextScreen());
        // Switching night mode off is done on the recreated instance, because that is the one
        // showing the settings.
        recreated.findViewById(R.id.night_mode).performClick();
        waitFor(() -> false, 500);
        assertEquals(Configuration.UI_MODE_NIGHT_NO, nightModeOfTheNextScreen());
    }

    /** A MainActivity started now: its night mode, read before it closes. */
    private static int nightModeOfTheNextScreen() {
        // setup runs the activity through create, start and resume, so its resources carry the
        // configuration a new screen would get.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        int mode = nightMode(next.get());
        // The probe activity is taken down at once, so it does not stay alive for the rest of the
        // test.
        next.pause().stop().destroy();
        return mode;
    }

    private static int nightMode(Activity activity) {
        // Only the night bits of uiMode are kept. For example, 0x21 (night yes plus normal type)
        // masked with 0x30 gives 0x20, which is UI_MODE_NIGHT_YES.
        return activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }
}
