/*
 * Checks the trial path of ad removal. After installing PlayStoreBilling and launching through the
 * splash, the test waits for a feed ad, opens the removal screen from the menu and taps the trial
 * button once its label shows. It then waits up to 20 seconds for the unavailable message and
 * confirms that the first manager still allows ads.
 */
package com.elnovik;

import android.app.Activity;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The free trial of ad removal: its server is not replaced, so the trial is always refused. A class of its own:
 * a refused trial keeps AdsRemovalHelper's later checks failing in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class AdsTrialTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void theTrialIsRefusedTheScreenSaysSoAndAdsStay() throws Exception {
        server = ContentServer.start();
        PlayStoreBilling.install();
        MainActivity main = (MainActivity) launchFromSplash();
        // Ads are confirmed filled first, so the final canShowAds check shows they stayed rather
        // than never came.
        waitFor(() -> ad(main) != null, 15000);
        shadowOf(main).clickMenuItem(R.id.action_remove_ads);
        Activity screen = Robolectric.buildActivity(AdsRemovalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitFor(() -> screen(screen).contains(main.getString(R.string.start_trial)), 10000);
        screen.findViewById(R.id.trial_button).performClick();
        // This wait is the longest in the test, and the unavailable text is the only sign of the
        // refusal that the screen gives.
        waitFor(() -> screen(screen).contains(main.getString(R.string.ads_removal_unavailable)), 20000);
        assertTrue(screen(screen).contains(main.getString(R.string.ads_removal_unavailable)));
        assertTrue(main.getManagers().get(0).canShowAds());
    }
}
