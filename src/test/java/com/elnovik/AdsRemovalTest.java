/*
 * Drives one complete purchase of ad removal under Robolectric. It starts a ContentServer,
 * installs PlayStoreBilling, launches the app through the splash and waits for a feed ad to fill.
 * It then opens the removal screen from the menu, waits for the price, taps buy and completes the
 * purchase in the billing proxy activity. After the screen reports removal, it checks that the
 * first manager refuses ads, refreshes the feed expecting no ad, and starts a new session
 * expecting no interstitial.
 */
package com.elnovik;

import android.app.Activity;

import com.android.billingclient.api.ProxyBillingActivity;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedAdsTest.ad;
import static com.elnovik.FeedTest.perspective;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.InterstitialTest.interstitialShown;
import static com.elnovik.InterstitialTest.leaveApp;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ad removal by purchase: the Play Store stand-in sells only when the test plays its purchase screen; then
 * neither the feed nor the next session's splash shows ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AdsRemovalTest {

    /**
     * Set by the test's first step and stopped by stopServer once the test ends.
     */
    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void purchaseInThePlayStoreRemovesTheAdsOfTheOpenFeed() throws Exception {
        server = ContentServer.start();
        PlayStoreBilling.install();
        MainActivity main = (MainActivity) launchFromSplash();
        // A filled feed ad before buying makes the later assertNull show a change, not a feed that
        // never had ads.
        waitFor(() -> ad(main) != null, 15000);
        shadowOf(main).clickMenuItem(R.id.action_remove_ads);
        // The menu click only records the intent; the test builds the removal activity from it
        // itself.
        Activity screen = Robolectric.buildActivity(AdsRemovalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The label joined with " $1.99" appears only once the product's price has reached the
        // screen, so the buy button is ready to press.
        waitFor(() -> screen(screen).contains(main.getString(R.string.remove_ads) + " $1.99"), 10000);
        screen.findViewById(R.id.remove_ads).performClick();
        Activity billingFlow = Robolectric.buildActivity(ProxyBillingActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // completePurchase plays the purchase inside the billing activity built from the screen's
        // started intent.
        PlayStoreBilling.completePurchase(billingFlow);
        waitFor(() -> screen(screen).contains(main.getString(R.string.ads_removed)), 10000);
        assertTrue(screen(screen).contains(main.getString(R.string.ads_removed)));
        assertFalse(main.getManagers().get(0).canShowAds());
        // back on the feed, the user refreshes it: no ad comes
        perspective(main, 1).performClick();
        waitFor(() -> titles(main).size() >= 10, 8000);
        // A condition that is never true just runs the main looper for about 2000 ms, so any late
        // ad load after the refresh has time to land before assertNull.
        waitFor(() -> false, 2000);
        assertNull(ad(main));
        // nor an interstitial in the next session
        leaveApp(main);
        // The MainActivity of this second launch is not kept; only the interstitial flag is read.
        launchFromSplash();
        waitFor(() -> false, 1000);
        assertFalse(interstitialShown());
    }
}
