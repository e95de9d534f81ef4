package com.elnovik;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Clusters;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.stubs.ContentServer;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.AdsAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAd;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.recyclermodels.FullContentImageModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native ads of the article page: its own slot after the tags, one among its comments and one in a proprietary
 * article's full content, each through the ad config of its unit, within the unit's cap; then the community list's ad.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleAdsTest {

    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";
    private static final String BANK = "Central bank holds interest rates steady";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void theArticleAndItsCommentsShowTheirAds() throws Exception {
        server = ContentServer.start();
        PlayStoreBilling.install();
        Activity main = launchFromSplash();
        waitFor(() -> FeedAdsTest.ad(main) != null, 15000);
        Activity article = open(main, PARLIAMENT);
        // ad returns null until a model has an ad assigned, so both slots must be filled.
        waitFor(() -> ad(article, ConfigFetcher.COMMENTS) != null && ad(article, ConfigFetcher.ITEM_VIEW) != null, 15000);
        // the article's own slot had its ad after the networks before it failed
        assertEquals("DFP_DS", ad(article, ConfigFetcher.ITEM_VIEW).getNetwork().getNetworkName());
        // the user scrolls down to the comments and sees their ad
        AdsAdapter page = (AdsAdapter) page(article).getAdapter();
        // The comments slot exists as a model before it is scrolled into view.
        RecyclerViewModel commentsAd = page.getAdModels(ConfigFetcher.COMMENTS).get(0);
        page(article).scrollToPosition(page.indexOfModel(model -> model == commentsAd));
        // Half a second of looper time for the scrolled-in ad to record its impression.
        waitFor(() -> false, 500);
        assertTrue(ad(article, ConfigFetcher.COMMENTS).isImpressionRecorded());
        // Finished so the next opening builds a fresh activity.
        article.finish();

        // the comments unit allows one ad an hour: the article opened again shows its own ad and none among the comments
        Activity again = open(main, PARLIAMENT);
        waitFor(() -> ad(again, ConfigFetcher.ITEM_VIEW) != null, 15000);
        // A full two-second pause, so a comments ad arriving late would be caught by the
        // assertNull below.
        waitFor(() -> false, 2000);
        assertNotNull(ad(again, ConfigFetcher.ITEM_VIEW));
        // The comments unit's cap counted the first opening's ad, so this fresh activity gets none
        // among its comments.
        assertNull(ad(again, ConfigFetcher.COMMENTS));
        again.finish();

        // a proprietary article's full content: its ad stands in the place the HTML gives it, before the image
        Activity bank = open(main, BANK);
        waitFor(() -> ad(bank, ConfigFetcher.FULL_CONTENT) != null, 15000);
        assertEquals("DFP_DS", ad(bank, ConfigFetcher.FULL_CONTENT).getNetwork().getNetworkName());
        AdsAdapter content = (AdsAdapter) page(bank).getAdapter();
        RecyclerViewModel contentAd = content.getAdModels(ConfigFetcher.FULL_CONTENT).get(0);
        assertEquals(1, content.getAdModels(ConfigFetcher.FULL_CONTENT).size());
        RecyclerViewModel image = content.findAllWithClass(FullContentImageModel.class).get(0);
        // The ad sits exactly one position before the first image: image at 5 means ad at 4.
        assertEquals(content.indexOfModel(model -> model == image) - 1, content.indexOfModel(model -> model == contentAd));
        bank.finish();

        // the community list has its own ad among the entries
        main.findViewById(R.id.nav_community).performClick();
        waitFor(() -> ad(CommunityTest.list(main), ConfigFetcher.NATIVE) != null, 15000);
        assertEquals("DFP_DS", ad(CommunityTest.list(main), ConfigFetcher.NATIVE).getNetwork().getNetworkName());
    }

    /** The user taps the story's card in the feed. */
    static Activity open(Activity main, String title) throws InterruptedException {
        card(main, title).performClick();
        // getNextStartedActivity consumes the intent, so one open per click.
        return Robolectric.buildActivity(ItemViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static RecyclerView page(Activity article) {
        return article.findViewById(R.id.view_pager).findViewById(R.id.recycler_view);
    }

    /** The filled ad of the given ad type on the article's page. */
    static NativeAd ad(Activity article, int adType) {
        return ad(page(article), adType);
    }

    /** The filled ad of the given ad type in a list. */
    static NativeAd ad(RecyclerView list, int adType) {
        // A null list gives null, so polls can begin before the list exists.
        if (list == null) {
            return null;
        }
        // The first model with an assigned ad wins; empty slots are skipped.
        for (RecyclerViewModel model : ((AdsAdapter) list.getAdapter()).getAdModels(adType)) {
            NativeAd ad = ((NativeAdItem) model.getModel()).getAssignedAd();
            if (ad != null) {
                return ad;
            }
        }
        return null;
    }

    /** The feed's card of the story with the title. */
    static View card(Activity main, String title) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        List<Object> items = ((SummaryViewAdapter) list.getAdapter()).getItems();
        for (int i = 0; i < items.size(); i++) {
            // Only clusters are matched; other entries of the feed are skipped.
            if (items.get(i) instanceof Clusters && title.equals(((Clusters) items.get(i)).getShowedItem().getTitle())) {
                int position = i;
                list.scrollToPosition(position);
                // The view holder exists only after the list lays out the scrolled position.
                waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
                return list.findViewHolderForAdapterPosition(position).itemView;
            }
        }
        // With no such card the caller's click fails.
        return null;
    }
}
