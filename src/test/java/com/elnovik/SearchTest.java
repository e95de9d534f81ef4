/*
 * Drives the app's search end to end: the content server is started, the app is launched through
 * the splash screen, queries are submitted through the toolbar's SearchView, and results are read
 * from the adapter of the fragment registered under SearchResultsFragment.TAG. A matching query is
 * checked in order, and tapping its second card opens ItemViewActivity. A query with no match
 * shows the empty-state title. The menu helper is package-visible and is reused by the settings
 * and share tests.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.fragments.SearchResultsFragment;
import com.elnovik.model.Clusters;
import com.elnovik.stubs.ContentServer;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Article search from MainActivity's menu, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SearchTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void searchShowsTheClustersFoundOrItsEmptyState() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        // The feed's ten titles mark that the first load from the server is done before the search
        // menu is used.
        waitFor(() -> titles(main).size() == 10, 8000);
        SearchView search = (SearchView) menu(main).findItem(R.id.action_search).getActionView();
        // Passing true submits the query as the search key would, so the results fragment is shown
        // rather than only the text being set.
        search.setQuery("new", true);
        // Until the results fragment and its view exist, results returns an empty list, so this
        // poll can start at once.
        waitFor(() -> results(main).size() == 2, 8000);
        // The titles come from the adapter's data in its order, so this also checks the ranking of
        // the two hits.
        assertEquals(Arrays.asList("Parliament passes the new budget after a long night", "New phone battery lasts a full week"), results(main));

        RecyclerView list = resultsFragment(main).getView().findViewById(R.id.recycler_view);
        // The adapter can hold its data before the RecyclerView binds child views, and
        // getChildAt(1) would be null until both rows are laid out.
        waitFor(() -> list.getChildCount() == 2, 2000);
        list.getChildAt(1).findViewById(R.id.parent).performClick();
        // The shadow records the started intent instead of launching it, so the article activity
        // is built from that intent by hand below.
        Intent article = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemViewActivity.class.getName(), article.getComponent().getClassName());
        Activity itemView = Robolectric.buildActivity(ItemViewActivity.class, article).setup().get();
        waitFor(() -> AppStart.screen(itemView).contains("New phone battery lasts a full week"), 8000);
        assertTrue(AppStart.screen(itemView).contains("New phone battery lasts a full week"));

        main.onBackPressed();
        // The same SearchView instance is reused for the second query after the back press.
        search.setQuery("budget holidays", true);
        // This waits only for the fragment; the empty-state view is then read straight from its
        // layout.
        waitFor(() -> resultsFragment(main) != null, 8000);
        TextView empty = resultsFragment(main).getView().findViewById(R.id.text_empty_title);
        assertTrue(empty.isShown());
        assertEquals("No results for budget holidays", empty.getText().toString());
        assertTrue(results(main).isEmpty());
    }

    /** The options menu of the activity's toolbar, as the user opens it. */
    static Menu menu(Activity activity) throws InterruptedException {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's menu can be filled after the activity is already up, so this polls up to 2
        // s for at least one item before returning the live Menu.
        waitFor(() -> toolbar.getMenu().size() > 0, 2000);
        return toolbar.getMenu();
    }

    private static Fragment resultsFragment(Activity main) {
        // Returns null when no results fragment has been added under that tag.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(SearchResultsFragment.TAG);
    }

    private static List<String> results(Activity main) {
        Fragment fragment = resultsFragment(main);
        // A fresh empty list stands for "no results yet", both before the fragment is added and
        // before its view is created.
        return fragment == null || fragment.getView() == null ? new ArrayList<>() : cards(fragment.getView().findViewById(R.id.recycler_view));
    }

    /** The title of each card a list of clusters shows. */
    static List<String> cards(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // This reads the adapter's clusters, not the views, so it includes rows not yet laid out;
        // any other adapter type fails the cast.
        for (Clusters cluster : ((SummaryViewAdapter) list.getAdapter()).getClusters()) {
            titles.add(cluster.getShowedItem().getTitle());
        }
        return titles;
    }
}
