/*
 * Exercises Manage Topics, opened from My Topics, against the ContentServer. The test blocks a
 * topic from the popular list, searches topics, makes one a favourite and turns off its
 * notifications, then checks that the blocked topic is gone from the feed. Pages are found as
 * fragments in the activity's fragment manager and rows as attached RecyclerView children, so each
 * lookup is polled with waitFor. Robolectric neither finishes the activity on back nor delivers
 * its result, so back does both by hand. openManageTopics, page and row are static and
 * package-visible.
 */
package com.elnovik;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.fragments.PopularTopicsListFragment;
import com.elnovik.fragments.TopicsListFragment;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.SearchTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Manage Topics: favourite, bell and block from the popular list and from a topic search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ManageTopicsTest {

    private static final String CUP = "City wins the cup in extra time";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void topicsAreFavouredNotifiedAndBlockedFromThePopularListAndASearch() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        waitFor(() -> titles(main).size() == 10, 8000);
        // The Sports story is confirmed present before blocking, so its absence at the end shows
        // the block took effect.
        assertTrue(titles(main).contains(CUP));
        ManageTopicsActivity topics = openManageTopics(main);
        Fragment popular = page(topics, 0);
        waitFor(() -> row(popular, "Sports") != null, 8000);
        row(popular, "Sports").findViewById(R.id.image_blocked).performClick();

        EditText search = popular.getView().findViewById(R.id.search_topics);
        TextView empty = popular.getView().findViewById(R.id.text_empty_title);
        // A query with no match shows the empty title, with the query repeated in it.
        search.setText("zz");
        waitFor(empty::isShown, 8000);
        assertEquals("No results for zz", empty.getText().toString());
        // "SC" finds "Science" despite the difference in case, and the item count of 1 shows the
        // search narrowed the list to that one topic.
        search.setText("SC");
        RecyclerView found = popular.getView().findViewById(R.id.recycler_view);
        waitFor(() -> row(popular, "Science") != null, 8000);
        assertEquals(1, found.getAdapter().getItemCount());
        row(popular, "Science").findViewById(R.id.image_fav).performClick();

        TabLayout tabs = topics.findViewById(R.id.tabs);
        // The favourites page is looked up only after its tab is selected.
        tabs.getTabAt(1).select();
        Fragment favourites = page(topics, 1);
        waitFor(() -> row(favourites, "Science") != null, 2000);
        row(favourites, "Science").findViewById(R.id.toggle_notification).performClick();
        // The toggle writes to the database at once: the topic, read back right after the click,
        // is no longer followed.
        assertFalse(TopicDBAdapter.getInstance(topics).getTopicsByName("Science").isFollowed());
        tabs.getTabAt(2).select();
        Fragment blocked = page(topics, 2);
        waitFor(() -> row(blocked, "Sports") != null, 2000);

        // back delivers the result that lets MainActivity pick up the topic changes.
        back(main, topics);
        main.findViewById(R.id.nav_all_news).performClick();
        // the feed filters the blocked topic's clusters at once, without a reload
        waitFor(() -> !titles(main).contains(CUP), 2000);
        assertFalse(titles(main).contains(CUP));
    }

    /** Opens Manage Topics as a user does: the My Topics tab, then its "add topic" action. */
    static ManageTopicsActivity openManageTopics(Activity main) throws InterruptedException {
        main.findViewById(R.id.nav_my_topics).performClick();
        menu(main).performIdentifierAction(R.id.menu_add_topic, 0);
        // peek leaves the recorded start-for-result in place, so back can later take it with
        // getNextStartedActivityForResult and return the result against it.
        return Robolectric.buildActivity(ManageTopicsActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Back out of Manage Topics: the system finishes an activity that is not its task's root (Robolectric's back only
     * marks it finished) and returns its result to MainActivity.
     */
    static void back(Activity main, ManageTopicsActivity topics) {
        topics.finish();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                shadowOf(topics).getResultCode(), shadowOf(topics).getResultIntent());
    }

    /** The page of Manage Topics: 0 popular topics, 1 favourites, 2 blocked. */
    static Fragment page(ManageTopicsActivity topics, int index) {
        for (Fragment fragment : topics.getSupportFragmentManager().getFragments()) {
            // Page 0 is found by its type. Pages 1 and 2 share TopicsListFragment and are told
            // apart by the "toipcs_type" argument, which equals the page index minus 1, so page 2
            // needs 1.
            if (index == 0 ? fragment instanceof PopularTopicsListFragment
                    : fragment instanceof TopicsListFragment && fragment.getArguments().getInt("toipcs_type") == index - 1) {
                return fragment;
            }
        }
        // Returns null when no fragment for the page exists yet, so callers poll.
        return null;
    }

    /** The row of a topic in a topics list, once the list shows it. */
    static View row(Fragment list, String topic) {
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_view);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // The two list kinds keep the topic name in different views.
            TextView name = recycler.getChildAt(i).findViewById(list instanceof PopularTopicsListFragment ? R.id.text_topic_name : R.id.text_name);
            if (topic.equals(name.getText().toString())) {
                return recycler.getChildAt(i);
            }
        }
        return null;
    }
}
