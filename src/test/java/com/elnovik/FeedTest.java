/*
 * Drives the main feed through Robolectric and reads the result back from the SummaryViewAdapter
 * of the RecyclerView. Each test launches from the splash and polls with waitFor before asserting,
 * because loading is asynchronous. The static helpers clusters, titles and perspective carry every
 * assertion, and other test classes import them. The server-down test never starts a
 * ContentServer, so the field stays null there and the @After hook checks for that before stopping
 * it.
 */
package com.elnovik;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.model.Clusters;
import com.elnovik.stubs.ContentServer;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The All News feed from the start, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FeedTest {

    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";
    private static final String RETAIL = "Retail sales climb ahead of the holidays";
    private static final String CHIPS = "Chip makers race to build smaller transistors";
    private static final String CUP = "City wins the cup in extra time";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startShowsTheNewestClustersFirst() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        assertEquals(MainActivity.class, main.getClass());
        // The first page holds 10 clusters. Waiting for exactly 10 means the order assertion below
        // sees a complete page rather than a partial one.
        waitFor(() -> titles(main).size() == 10, 8000);
        assertEquals(Arrays.asList(PARLIAMENT, RETAIL, CHIPS, CUP), titles(main).subList(0, 4));
        assertTrue(AppStart.screen(main).contains(PARLIAMENT));
        // a source name with a percent sign is shown as it is
        assertTrue(CommentsTest.texts(ArticleTest.card(main, CUP)).stream().anyMatch(line -> line.startsWith("100% Sport and 1 other  \u2022")));
    }

    @Test
    public void perspectivesReorderTheFeedAsTheServerComputesIt() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        waitFor(() -> titles(main).size() == 10, 8000);
        // Index 1 is the Major segment and its feed has only 4 clusters. Waiting for a size of 4
        // therefore also proves that the earlier 10-item list was replaced, not appended to.
        perspective(main, 1).performClick();
        waitFor(() -> titles(main).size() == 4, 8000);
        assertEquals(Arrays.asList(PARLIAMENT, CUP, RETAIL, CHIPS), titles(main));
        // Index 2 is Discussed and the count returns to 10. Only the first three titles are
        // compared, which is enough to tell this order apart from both Newest and Major.
        perspective(main, 2).performClick();
        waitFor(() -> titles(main).size() == 10, 8000);
        assertEquals(Arrays.asList(CUP, RETAIL, PARLIAMENT), titles(main).subList(0, 3));
    }

    @Test
    public void scrollingLoadsTheNextPageUntilMaxResults() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        waitFor(() -> titles(main).size() == 10, 8000);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Scrolling far past the end triggers the next page: 10 from the first page plus 2 more
        // reach the total of 12.
        list.scrollBy(0, 100000);
        waitFor(() -> titles(main).size() == 12, 8000);
        // Counting distinct titles checks that the second page was appended without repeating any
        // cluster from the first.
        assertEquals(12, titles(main).stream().distinct().count());
        // all 12 (maxResults) are in: the list ends with its "all done" footer and asks for no more
        List<Object> items = new ArrayList<>(((SummaryViewAdapter) list.getAdapter()).getItems());
        // The footer sits among the items as a View while the clusters do not, so an instanceof
        // check on the last item finds it.
        assertTrue(items.get(items.size() - 1) instanceof View);
        list.scrollBy(0, 100000);
        // A condition that never holds lets the full second pass, which gives any further page
        // request time to land before the items are compared.
        waitFor(() -> false, 1000);
        assertEquals(items, ((SummaryViewAdapter) list.getAdapter()).getItems());
    }

    @Test
    public void blockedSourcesAndTopicsAreNotShown() throws Exception {
        server = ContentServer.start();
        SourceDBAdapter sources = SourceDBAdapter.getInstance(ElnoVikApplication.getinstance());
        TopicDBAdapter topics = TopicDBAdapter.getInstance(ElnoVikApplication.getinstance());
        // Both settings go into the app's databases before launch, so the very first feed load is
        // already filtered by them.
        sources.addBlockedSource("Daily Planet");
        topics.updateOrCreate("Sports", false, 1);
        try {
            Activity main = launchFromSplash();
            // This waits only for a non-empty list, not for 10, because filtering can leave fewer
            // clusters than a full page.
            waitFor(() -> !clusters(main).isEmpty(), 8000);
            for (Clusters cluster : clusters(main)) {
                assertFalse(cluster.getTopicName().equals("Sports"));
                assertFalse(cluster.getShowedItem().getAssociatedSource().equals("Daily Planet"));
            }
            assertFalse(titles(main).contains(CUP));
            // The Parliament cluster is still present, but through another item whose title names
            // a different source.
            assertTrue(titles(main).contains(PARLIAMENT + ": the view from Morning Herald"));
        } finally {
            // the app's database helper outlives the test in this JVM
            sources.removeBlockedSource("Daily Planet");
            topics.deleteByTopicName("Sports");
        }
    }

    @Test
    public void feedShowsTheTimeoutViewWhenTheServerIsDown() throws Exception {
        Activity main = launchFromSplash();
        TextView title = main.findViewById(R.id.text_empty_title);
        // The 15 seconds, longer than the 8 used elsewhere, leave room for the request to end in a
        // timeout when no server is running.
        waitFor(() -> title.isShown(), 15000);
        assertEquals(main.getString(R.string.timeout_error), title.getText().toString());
    }

    static List<Clusters> clusters(Activity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Returns an empty list until the view and its adapter exist, so waitFor can poll from the
        // moment the activity is created.
        return list == null || list.getAdapter() == null ? new ArrayList<>() : ((SummaryViewAdapter) list.getAdapter()).getClusters();
    }

    static List<String> titles(Activity main) {
        List<String> titles = new ArrayList<>();
        for (Clusters cluster : clusters(main)) {
            // Takes the title of the shown item, the one the card displays, so each cluster
            // contributes exactly one string.
            titles.add(cluster.getShowedItem().getTitle());
        }
        return titles;
    }

    /** The segments of the perspectives bar: 0 Newest, 1 Major, 2 Discussed. */
    static View perspective(Activity main, int index) {
        // Relies on the segments being direct children of the perspectives view, in display order.
        return ((ViewGroup) main.findViewById(R.id.perspectives)).getChildAt(index);
    }
}
