/*
 * Runs the app in Robolectric against a local content server stub and checks blocking and
 * unblocking a news source. A long-press on the top feed card opens a dialog fragment, and its
 * block action removes every card from that source. The same dialog's manage-sources entry starts
 * ManageSourceActivity, where removing the listed source brings the story back. AppStart and
 * FeedTest helpers launch the app, poll conditions and read the feed's titles and clusters.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.model.Clusters;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.clusters;
import static com.elnovik.FeedTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blocking a source from a card's long-press and unblocking it in Manage Sources. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class BlockSourceTest {

    /**
     * Title of the top story before blocking; afterwards the top card carries this title plus the
     * other source's name.
     */
    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void aBlockedSourceLeavesTheFeedAndComesBackWhenUnblocked() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        // Cards are touched only after all ten titles have loaded, allowing up to 8 seconds.
        waitFor(() -> titles(main).size() == 10, 8000);
        DialogFragment dialog = longPressFirstCard(main);
        dialog.getDialog().findViewById(R.id.block_source).performClick();
        // The block choice takes effect only once Done is pressed.
        dialog.getDialog().findViewById(R.id.btnDone).performClick();
        waitFor(() -> !titles(main).contains(PARLIAMENT), 2000);
        // Every cluster left in the feed must show an item from some other source.
        for (Clusters cluster : clusters(main)) {
            assertFalse(cluster.getShowedItem().getAssociatedSource().equals("Daily Planet"));
        }
        // The same story stays at the top, now through its other source.
        assertEquals(PARLIAMENT + ": the view from Morning Herald", titles(main).get(0));

        // A fresh long-press reopens the dialog; manage_sources starts an activity instead of
        // acting inside it.
        longPressFirstCard(main).getDialog().findViewById(R.id.manage_sources).performClick();
        // Robolectric records the started intent rather than launching it, so the test builds
        // ManageSourceActivity from it itself.
        Intent manage = shadowOf(main).getNextStartedActivity();
        ActivityController<ManageSourceActivity> sources = Robolectric.buildActivity(ManageSourceActivity.class, manage).setup();
        RecyclerView list = sources.get().findViewById(R.id.recycler_view);
        // Exactly one row is expected, the source blocked above.
        waitFor(() -> list.getChildCount() == 1, 2000);
        assertEquals("Daily Planet", ((TextView) list.getChildAt(0).findViewById(R.id.text_name)).getText().toString());
        list.getChildAt(0).findViewById(R.id.button_remove).performClick();
        // back closes Manage Sources
        sources.pause();
        // The feed is expected to reload by itself after the removal, with the same 8 seconds as
        // the first load.
        waitFor(() -> titles(main).contains(PARLIAMENT), 8000);
        assertTrue(titles(main).contains(PARLIAMENT));
    }

    /**
     * Long-clicks the parent view of the first visible feed row, then idles the main looper so the
     * dialog's fragment transaction commits. It returns the fragment tagged "dialog", or null if
     * none is showing, and assumes main is a FragmentActivity.
     */
    private static DialogFragment longPressFirstCard(Activity main) throws InterruptedException {
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        feed.getChildAt(0).findViewById(R.id.parent).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dialog");
    }
}
