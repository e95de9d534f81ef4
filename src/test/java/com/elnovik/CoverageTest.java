/*
 * Checks the coverage screen that a feed card's more-sources button opens. One source is blocked
 * in the SourceDBAdapter before launch, so the cluster first shows only the unblocked item,
 * followed by a footer. Tapping the footer reveals the blocked item too. The coverage activity is
 * built from the Intent the feed recorded, and the ContentServer started at the test's beginning
 * is stopped in the @After hook.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.SearchTest.cards;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** More coverage of a story: a card's sources open the coverage screen with each item of the cluster. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CoverageTest {

    /**
     * Title of the first feed story; the blocked source's item carries this title plus a suffix
     * naming the source.
     */
    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void theCoverageScreenListsTheClustersItemsAndHidesBlockedSourcesBehindAFooter() throws Exception {
        server = ContentServer.start();
        // Blocking happens before launch, so the coverage screen already reads the source as
        // blocked when it builds its list.
        SourceDBAdapter.getInstance(ElnoVikApplication.getinstance()).addBlockedSource("Morning Herald");
        Activity main = launchFromSplash();
        waitFor(() -> titles(main).size() == 10, 8000);
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // The first child of the feed is the PARLIAMENT story's card, whose more-sources option
        // opens the coverage screen.
        feed.getChildAt(0).findViewById(R.id.option_more_sources).performClick();
        Intent coverage = shadowOf(main).getNextStartedActivity();
        assertEquals(CoverageVideoFeedActivity.class.getName(), coverage.getComponent().getClassName());

        Activity sources = Robolectric.buildActivity(CoverageVideoFeedActivity.class, coverage).setup().get();
        RecyclerView list = sources.findViewById(R.id.recycler_view);
        waitFor(() -> cards(list).size() == 1, 8000);
        assertEquals(Arrays.asList(PARLIAMENT), cards(list));
        // The footer is the list's last child; its top text is the single-item string, matching
        // the one hidden item.
        View footer = list.getChildAt(list.getChildCount() - 1);
        assertEquals(sources.getString(R.string.blocked_footer_top_text_single), ((TextView) footer.findViewById(R.id.top)).getText().toString());
        footer.performClick();
        // After the footer tap, the list shows two cards, with the blocked source's item appended
        // after the unblocked one.
        waitFor(() -> cards(list).size() == 2, 8000);
        assertEquals(Arrays.asList(PARLIAMENT, PARLIAMENT + ": the view from Morning Herald"), cards(list));
    }
}
