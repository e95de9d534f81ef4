package com.elnovik;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Intent;

import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedAdsTest.ad;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The interstitial after the splash: from the second session on, once the purchase check allowed ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class InterstitialTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        // The only test starts the server first, so the field is set here.
        server.stop();
    }

    @Test
    public void theSecondSessionShowsTheInterstitialOnMainActivityTheFirstNone() throws Exception {
        server = ContentServer.start();
        PlayStoreBilling.install();
        Activity first = launchFromSplash();
        waitFor(() -> ad(first) != null, 15000);
        // The first session shows no interstitial, even once ads are allowed.
        assertFalse(interstitialShown());
        leaveApp(first);
        launchFromSplash();
        // The condition never holds, so this is a one-second pause for the interstitial to start.
        waitFor(() -> false, 1000);
        assertTrue(interstitialShown());
    }

    /** The user leaves the app: the system hides its screen and tells it so (the host's part). */
    static void leaveApp(Activity main) {
        main.finish();
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        interstitialShown(); // what the session started is behind
    }

    /** Whether an interstitial ad's activity was started since the last look. */
    static boolean interstitialShown() {
        boolean shown = false;
        Intent started;
        // Drains every recorded start, so each call sees only what started since the previous one.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents without a component are skipped rather than failing.
            shown |= started.getComponent() != null
                    && "com.google.android.gms.ads.AdActivity".equals(started.getComponent().getClassName());
        }
        return shown;
    }
}
