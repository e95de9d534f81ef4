package com.elnovik;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.social.CommentsManager;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native ads in the All News feed behind the purchase check. A class of its own: the app's
 * AdsRemovalHelper keeps the billing client of the first application it sees in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FeedAdsTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        // Every test here starts the server as its first step, so the field is set by the time
        // this runs.
        server.stop();
    }

    @Test
    public void adSlotShowsThePlainAdAfterTheNetworksBeforeItFail() throws Exception {
        server = ContentServer.start();
        // Installed before the launch. The billing client is kept from the first application this
        // JVM sees, so it has to be in place before the app starts.
        PlayStoreBilling.install();
        Activity main = launchFromSplash();
        // Both the full first page of 10 clusters and the silent sign-in have to be in before the
        // menu is used.
        waitFor(() -> titles(main).size() == 10 && CommentsManager.isLoggedInSilently(), 8000);
        // the user opens "Remove ads", which checks the purchase again: nothing was bought, so ads are shown
        shadowOf(main).clickMenuItem(R.id.action_remove_ads);
        // The menu click only records the intent, so the activity is built from it here.
        Robolectric.buildActivity(AdsRemovalActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> ad(main) != null, 10000);
        // The default is true, so this passes only if false was actually stored.
        assertFalse(SharedPreference.readBoolean("ad_removal", true));
        assertEquals("DFP_DS", ad(main).getNetwork().getNetworkName());
    }

    /**
     * Ad slots with no assigned ad are skipped. Returns null until one is filled, which is what
     * the waits poll for.
     */
    static NativeAd ad(Activity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (Object item : ((SummaryViewAdapter) list.getAdapter()).getItems()) {
            if (item instanceof NativeAdItem && ((NativeAdItem) item).getAssignedAd() != null) {
                return ((NativeAdItem) item).getAssignedAd();
            }
        }
        return null;
    }

}
