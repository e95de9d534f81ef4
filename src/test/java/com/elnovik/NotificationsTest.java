/*
 * Signs a user in, has them comment on and tag an article through the app, then has OtherUser tag
 * the same article, reply and up-vote over HTTP. It checks the Notifications tab's label count,
 * its row texts, that leaving the tab clears the count, and that the reply row's intent carries
 * the comment id. row and rows read the list straight from the fragment found by its localized
 * title.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.elnovik.fragments.SelectTagFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.ItemArea;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.AppStart.waitFor;
import static com.elnovik.ArticleTest.card;
import static com.elnovik.ArticleTest.open;
import static com.elnovik.ArticleTest.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Notifications tab lists what others did to my content and the notification news; its unseen count. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class NotificationsTest {

    /**
     * Title of the article the test reads, comments on and tags, and that appears in the expected
     * row texts.
     */
    private static final String RETAIL = "Retail sales climb ahead of the holidays";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void othersActionsOnMyContentAreListedWithTheNewsAndCounted() throws Exception {
        server = ContentServer.start();
        ActivityController<MainActivity> app = startApp();
        MainActivity main = app.get();
        // The activity returned by the sign-in helper is finished at once so main is in front
        // again.
        ProfileTest.signInFromProfileMenu(main).finish();

        // I read an article, comment on it and tag it
        card(main, RETAIL).performClick();
        // Main is paused and stopped as it would be behind the article that the card tap
        // requested.
        app.pause().stop();
        Activity article = open(main);
        CommentsTest.type(article, "Good news for the shops");
        article.findViewById(R.id.input_send).performClick();
        // The comment's id is taken from the server once it is stored, so the later reply and
        // up-vote target that record.
        waitFor(() -> !server.area(CommentArea.class).commentsBy(CommentsManager.getUserName()).isEmpty(), 5000);
        long mine = server.area(CommentArea.class).commentsBy(CommentsManager.getUserName()).get(0).get("id").getAsLong();
        article.finish();
        app.restart().resume();
        card(main, RETAIL).findViewById(R.id.select_tag).performClick();
        // Tapping the card's tag button shows SelectTagFragment, tagged with its class's canonical
        // name. The third tag is chosen, and the wait lasts until the server records a tag vote
        // from this user.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(SelectTagFragment.class.getCanonicalName()) != null, 2000);
        main.getSupportFragmentManager().findFragmentByTag(SelectTagFragment.class.getCanonicalName()).getView().findViewById(R.id.tag3).performClick();
        waitFor(() -> server.area(ItemArea.class).tagVotes.containsKey(CommentsManager.getUserName()), 5000);

        // another user gives the article the same tag, replies to my comment and up-votes it
        OtherUser sam = new OtherUser("Google", "google-token-sam");
        sam.tag(10090, "Funny");
        sam.reply(mine, "Prices are up as well");
        sam.upVote(mine);

        // back in the app, the Notifications tab counts what is new
        app.pause().resume();
        MenuItem tab = ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getMenu().findItem(R.id.nav_notifications);
        // The 6 matches the six engagement rows expected below: the reply, the shared tag, the
        // up-vote and three badges. The three news rows are not counted.
        waitFor(() -> tab.getTitle().toString().equals("Notifications (6)"), 5000);
        assertEquals("Notifications (6)", tab.getTitle().toString());

        main.findViewById(R.id.nav_notifications).performClick();
        waitFor(() -> rows(main).size() == 9, 8000);
        assertEquals(List.of("Sam replied to your comment on " + RETAIL, "You and 1 other tagged " + RETAIL,
                "You obtained the Editor Bronze badge", "You obtained the Commenter Bronze badge",
                "Sam up voted your comment on " + RETAIL, "You obtained the News Reader Bronze badge",
                RETAIL, "Telescope finds water vapour on a distant planet", "New phone battery lasts a full week"), rows(main));

        // seen once the tab is left
        main.findViewById(R.id.nav_all_news).performClick();
        // Switching to the all-news tab marks the items seen, and the label drops its number.
        waitFor(() -> tab.getTitle().toString().equals("Notifications"), 5000);
        assertEquals("Notifications", tab.getTitle().toString());

        // the reply opens the article at my comment
        main.findViewById(R.id.nav_notifications).performClick();
        waitFor(() -> rows(main).size() == 9, 5000);
        // Row 0 is the reply, first in the expected order; peekNextStartedActivity reads its
        // intent without taking it off the started-activity queue.
        row(main, 0).performClick();
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // The -1 default makes a missing extra fail the assertion.
        assertEquals(mine, intent.getLongExtra("bundle_comment_id", -1));
        app.pause().stop();
        Activity atComment = open(main);
        waitFor(() -> CommentsTest.comment(atComment, "Good news for the shops") != null, 5000);
        assertTrue(AppStart.screen(atComment).contains("Good news for the shops"));
    }

    /** The row at that position of the Notifications tab. */
    static View row(MainActivity main, int position) {
        // getChildAt indexes attached children, so the position equals the adapter position only
        // while the list is scrolled to its start.
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.notifications));
        return ((RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getChildAt(position);
    }

    /** The texts of the Notifications tab's rows. */
    static List<String> rows(MainActivity main) {
        List<String> rows = new ArrayList<>();
        Fragment fragment = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.notifications));
        // Yields an empty list instead of throwing while the tab's fragment or view does not exist
        // yet, so waitFor can poll it.
        RecyclerView list = fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.recycler_view);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows currently laid out are read. Engagement rows carry engagement_text, and
            // the others are read through text_title.
            TextView text = row.findViewById(R.id.engagement_text);
            rows.add(text != null ? text.getText().toString() : ((TextView) row.findViewById(R.id.text_title)).getText().toString());
        }
        return rows;
    }
}
