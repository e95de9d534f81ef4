/*
 * Follows two topics from Manage Topics and checks the My Topics fragment. Before any follow it
 * shows the empty-state title. Afterwards the app bar gains a tab for each followed topic beside
 * the all-topics tab, and each tab's page lists only clusters of the matching topics. topicsOfPage
 * reads those clusters from the fragment's child pages, matched by their selected_topic argument.
 */
package com.elnovik;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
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
import static com.elnovik.FeedTest.titles;
import static com.elnovik.ManageTopicsTest.back;
import static com.elnovik.ManageTopicsTest.openManageTopics;
import static com.elnovik.ManageTopicsTest.page;
import static com.elnovik.ManageTopicsTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My Topics: a tab per followed topic, each with that topic's clusters; the empty state with none. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MyTopicsTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void followedTopicsGetATabEachWithTheirClusters() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        // The feed must have loaded its ten titles before Manage Topics is opened.
        waitFor(() -> titles(main).size() == 10, 8000);
        ManageTopicsActivity topics = openManageTopics(main);
        // The My Topics fragment is found by its localized title used as the fragment tag; the
        // empty-title view taken here is checked again at the end.
        Fragment myTopics = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(main.getString(R.string.my_topics));
        TextView empty = myTopics.getView().findViewById(R.id.text_empty_title);
        assertTrue(empty.isShown());
        assertEquals(main.getString(R.string.empty_state_my_topics_title), empty.getText().toString());

        // Page 0 of Manage Topics loads its rows from the server, hence the wait for a known row
        // before tapping the favourite icons.
        Fragment popular = page(topics, 0);
        waitFor(() -> row(popular, "Sports") != null, 8000);
        row(popular, "Politics").findViewById(R.id.image_fav).performClick();
        row(popular, "Sports").findViewById(R.id.image_fav).performClick();
        back(main, topics);

        // The tab strip is taken as the app bar's second child; with two followed topics the test
        // expects three tabs.
        TabLayout tabs = (TabLayout) ((ViewGroup) main.findViewById(R.id.appbar)).getChildAt(1);
        waitFor(() -> tabs.getTabCount() == 3, 2000);
        List<String> expected = Arrays.asList(main.getString(R.string.all_topics), "Politics", "Sports");
        List<List<String>> expectedTopics = Arrays.asList(Arrays.asList("Politics", "Sports"), Arrays.asList("Politics"), Arrays.asList("Sports"));
        // Worked counts: the all-topics page shows 5 clusters, the 3 Politics ones plus the 2
        // Sports ones, and containsAll checks that no other topic appears on a page.
        List<Integer> expectedCounts = Arrays.asList(5, 3, 2);
        for (int i = 0; i < 3; i++) {
            assertEquals(expected.get(i), tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // Copied to a local because the loop index is not effectively final and cannot be
            // captured by the lambda; this string is both the tab text and the page argument
            // matched.
            String topic = expected.get(i);
            waitFor(() -> topicsOfPage(myTopics, topic).size() > 0, 8000);
            List<String> shown = topicsOfPage(myTopics, topic);
            assertEquals((int) expectedCounts.get(i), shown.size());
            assertTrue(expectedTopics.get(i).containsAll(shown));
        }
        // The same empty-state view, fetched before any follow, must now be hidden.
        assertFalse(empty.isShown());
    }

    /** The topic of each cluster the My Topics page of the given tab shows. */
    private static List<String> topicsOfPage(Fragment myTopics, String tab) {
        List<String> topics = new ArrayList<>();
        for (Fragment page : myTopics.getChildFragmentManager().getFragments()) {
            // Pages whose view is null are skipped. Every page whose argument matches adds all its
            // clusters, so two matching pages would both be counted.
            if (tab.equals(page.getArguments().getString("selected_topic")) && page.getView() != null) {
                RecyclerView list = page.getView().findViewById(R.id.recycler_view);
                for (Clusters cluster : ((SummaryViewAdapter) list.getAdapter()).getClusters()) {
                    topics.add(cluster.getTopicName());
                }
            }
        }
        return topics;
    }
}
