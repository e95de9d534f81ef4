/*
 * Robolectric test of save for later: the first two cards in the loaded feed are saved with their
 * read-later icons. The Saved tab must then list exactly those two, and unsaving the first listed
 * card must leave only the other one. A local ContentServer is started by the test and stopped
 * afterwards.
 */
package com.elnovik;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashSet;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.SearchTest.cards;
import static org.junit.Assert.assertEquals;

/** Save for later: cards saved from the feed are listed in the Saved tab and leave it when unsaved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class SavedTest {

    /**
     * Titles of the two cards expected to be saved.
     */
    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";
    private static final String RETAIL = "Retail sales climb ahead of the holidays";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void savedCardsAreListedInTheSavedTabUntilUnsaved() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        waitFor(() -> titles(main).size() == 10, 8000);
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // getChildAt counts laid-out rows, so these are the first two visible cards.
        feed.getChildAt(0).findViewById(R.id.imageViewReadLaterIcon).performClick();
        feed.getChildAt(1).findViewById(R.id.imageViewReadLaterIcon).performClick();

        main.findViewById(R.id.nav_saved).performClick();
        // The Saved tab's fragment is found by the read_later string used as its tag.
        RecyclerView saved = ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(main.getString(R.string.read_later)).getView().findViewById(R.id.recycler_view);
        // Both the adapter count and laid-out rows are awaited, since getChildAt(0) is used below.
        waitFor(() -> cards(saved).size() == 2 && saved.getChildCount() >= 2, 2000);
        assertEquals(new HashSet<>(Arrays.asList(PARLIAMENT, RETAIL)), new HashSet<>(cards(saved)));
        // The saved list's order is not fixed, so the first listed title is recorded before it is
        // unsaved.
        String unsaved = cards(saved).get(0);
        saved.getChildAt(0).findViewById(R.id.imageViewReadLaterIcon).performClick();
        waitFor(() -> cards(saved).size() == 1, 2000);
        // Whichever title was unsaved, the list must hold only the other one.
        assertEquals(Arrays.asList(unsaved.equals(PARLIAMENT) ? RETAIL : PARLIAMENT), cards(saved));
    }
}
