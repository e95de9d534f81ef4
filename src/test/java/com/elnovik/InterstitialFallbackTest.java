/*
 * Checks that a second session still starts an ad activity after the splash when the ContentServer
 * is gone. A first session with billing installed runs until a feed ad appears; then the app is
 * left, and the server is stopped and nulled so the @After hook does not stop it again.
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
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedAdsTest.ad;
import static com.elnovik.InterstitialTest.interstitialShown;
import static com.elnovik.InterstitialTest.leaveApp;
import static org.junit.Assert.assertTrue;

/**
 * The interstitial's fallback: when the ad config cannot be had, the Ad Manager interstitial of the unit shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class InterstitialFallbackTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void withoutTheAdConfigTheAdManagerInterstitialShowsAfterTheSplash() throws Exception {
        server = ContentServer.start();
        PlayStoreBilling.install();
        Activity first = launchFromSplash();
        waitFor(() -> ad(first) != null, 15000);
        leaveApp(first);
        server.stop();
        server = null;
        // Only the splash is built for the second session, with no server answering.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The one-element array lets the lambda record a result. The |= keeps a true from an
        // earlier poll, because interstitialShown drains the started intents on each call.
        boolean[] shown = new boolean[1];
        waitFor(() -> shown[0] |= interstitialShown(), 3000);
        assertTrue(shown[0]);
    }
}
