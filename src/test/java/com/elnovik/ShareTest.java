/*
 * Checks article sharing from a feed card, from the article page and from the item's web page
 * menu, then sharing the app itself. A fake ResolveInfo makes one package answer ACTION_SEND for
 * plain text. Each share then starts an ACTION_CHOOSER wrapping an intent addressed to that
 * package, which sharedText unwraps and consumes. The server's sharePings map counts pings per
 * item id, so each article share is checked by its count, and the app share must add no entry.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.ItemArea;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import static com.elnovik.AppStart.waitFor;
import static com.elnovik.ArticleTest.card;
import static com.elnovik.ArticleTest.open;
import static com.elnovik.ArticleTest.page;
import static com.elnovik.ArticleTest.startApp;
import static com.elnovik.SearchTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing an article from its card and from its page, and sharing the app, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ShareTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        // The field stays null if the test fails before the server is started.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    @Config(shadows = ActivityLaunchTest.NullTextToast.class)
    public void aSharedArticleCarriesItsLinkAndIsCountedTheAppSharesItsPage() throws Exception {
        server = ContentServer.start();
        MainActivity main = startApp().get();
        // the phone has an app that takes shared text
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.whatsapp";
        target.activityInfo.name = "com.whatsapp.ContactPicker";
        // Registering this target makes the package manager resolve the plain-text send intent to
        // that package.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        // The map is held by reference and polled in the waits below as the server records pings.
        Map<Long, Integer> shares = server.area(ItemArea.class).sharePings;

        card(main, ArticleTest.PARLIAMENT).findViewById(R.id.imageViewShareIcon).performClick();
        assertEquals("Shared from Program\nhttp://go.app.example/elnovik/item/10000", sharedText(main));
        // The share ping reaches the server asynchronously, so its arrival is awaited before the
        // count is read.
        waitFor(() -> shares.containsKey(10000L), 5000);
        assertEquals(1, (int) shares.get(10000L));

        card(main, "Chip makers race to build smaller transistors").performClick();
        // open returns the article activity started by the card tap.
        Activity article = open(main);
        page(article).findViewById(R.id.imageViewShareIcon).performClick();
        assertEquals("Shared from Program\nhttp://go.app.example/elnovik/item/10010", sharedText(article));
        waitFor(() -> shares.containsKey(10010L), 5000);
        assertEquals(1, (int) shares.get(10010L));

        // the web page of an item (a card opens its site with skip to site on) shares that item
        SharedPreference.writeBoolean("skipToSiteEnabled", true);
        card(main, ArticleTest.PARLIAMENT).performClick();
        Activity site = open(main);
        menu(site).performIdentifierAction(R.id.actionShare, 0);
        assertEquals("Shared from Program\nhttp://go.app.example/elnovik/item/10000", sharedText(site));
        // Item 10000 is already in the map from the card share, so get does not return null here;
        // the wait is for the second ping to raise its count to 2.
        waitFor(() -> shares.get(10000L) == 2, 5000);
        assertEquals(2, (int) shares.get(10000L));

        shadowOf(main).clickMenuItem(R.id.action_share_app);
        assertEquals("Get the news with ElnoVik: https://market.android.com/details?id=com.elnovik", sharedText(main));
        // The condition never holds, so this only gives a late ping 500 ms to arrive; two keys
        // means the app share recorded nothing.
        waitFor(() -> false, 500);
        assertEquals(2, shares.size());
    }

    /** The text of the share the activity offered last, through the chooser. */
    private static String sharedText(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call consumes exactly
        // one share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The wrapped intent must name the package registered above, not only match its type.
        assertTrue(share.getPackage().equals("com.whatsapp"));
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
