package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.model.Comment;
import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.ArticleTest.card;
import static com.elnovik.FeedTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The comments of an article, from a card of the feed, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommentsTest {

    static final String PARLIAMENT = "Parliament passes the new budget after a long night";
    /**
     * Bodies of the seeded comments. The test takes their server ids as 1, 2 and 3: a reply to Sam
     * gets parentId 3, Lior's votes are read from comment 2, and the report on Dana is filed under
     * 1.
     */
    static final String DANA = "Comment 1 on parliament passes the new budget after a long night";
    static final String LIOR = "Comment 2 on parliament passes the new budget after a long night";
    static final String SAM = "Comment 3 on parliament passes the new budget after a long night";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void commentReplyVoteReportDeleteAndBlock() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        FragmentActivity article = openArticle(main, PARLIAMENT);
        CommentArea comments = server.area(CommentArea.class);

        // an empty comment cannot be sent, one of 1024 characters is refused before any request
        View send = article.findViewById(R.id.input_send);
        // Send is disabled while the input is empty.
        assertFalse(send.isEnabled());
        // 1024 copies of 'a': the zero chars of a new char[1024], each replaced.
        type(article, new String(new char[1024]).replace('\0', 'a'));
        send.performClick();
        // A never-true condition makes this a half-second pause; after it neither the terms dialog
        // nor a sign-in screen may appear.
        waitFor(() -> false, 500);
        assertNull(shadowOf(article).peekNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        // signed out: the app asks for the terms of service and a sign-in; then the pending comment is posted
        type(article, "A long night indeed");
        send.performClick();
        // The terms-of-service dialog; its positive button accepts and stores comments_tos.
        waitFor(() -> ShadowDialog.getLatestDialog() != null, 3000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> SharedPreference.readBoolean("comments_tos", false), 2000);
        assertTrue(SharedPreference.readBoolean("comments_tos", false));
        signInWithTwitter(article);
        waitFor(() -> comment(article, "A long night indeed") != null, 8000);
        String me = SharedPreference.readString("comments_un", "");
        JsonObject mine = comments.commentsBy(me).get(0);
        assertEquals("A long night indeed", mine.get("body").getAsString());
        // Stored under the opened article's item, 10000.
        assertEquals(10000, mine.get("itemID").getAsLong());

        // a reply to another's comment goes under it
        commentView(article, SAM).findViewById(R.id.reply).performClick();
        ((EditText) dialogView(R.id.edit_input)).setText("Agreed, Sam");
        dialogView(R.id.input_send).performClick();
        waitFor(() -> comment(article, "Agreed, Sam") != null, 5000);
        // The second comment by this user is the reply, under Sam's comment, id 3.
        assertEquals(3, comments.commentsBy(me).get(1).get("parentId").getAsLong());

        // an up-vote counts once (a second press sends nothing); one's own comment has no vote buttons to press
        TextView count = commentView(article, LIOR).findViewById(R.id.action_vote_count);
        // Lior's comment starts with one vote shown.
        assertEquals("1", count.getText().toString());
        commentView(article, LIOR).findViewById(R.id.action_upvote).performClick();
        waitFor(() -> comments.comment(2).get("upVotes").getAsInt() == 2, 3000);
        assertEquals("2", ((TextView) commentView(article, LIOR).findViewById(R.id.action_vote_count)).getText().toString());
        commentView(article, LIOR).findViewById(R.id.action_upvote).performClick();
        // The second press must send nothing: after a half-second pause the server still counts 2.
        waitFor(() -> false, 500);
        assertEquals(2, comments.comment(2).get("upVotes").getAsInt());
        // a vote the other way replaces it
        commentView(article, LIOR).findViewById(R.id.action_down_vote).performClick();
        // Down-voting moves the vote: up goes from 2 to 1 and down from 0 to 1, so the shown
        // count, up minus down, goes from "2" to "0".
        waitFor(() -> comments.comment(2).get("downVotes").getAsInt() == 1, 3000);
        assertEquals(1, comments.comment(2).get("upVotes").getAsInt());
        assertEquals("0", ((TextView) commentView(article, LIOR).findViewById(R.id.action_vote_count)).getText().toString());
        // The up-vote button on one's own comment is disabled.
        assertFalse(commentView(article, "A long night indeed").findViewById(R.id.action_upvote).isEnabled());

        // Report in the sheet of another's comment hides the comment
        commentView(article, DANA).findViewById(R.id.action_expand).performClick();
        dialogView(R.id.action_report).performClick();
        waitFor(() -> comment(article, DANA) == null, 3000);
        // Reports are keyed by comment id; Dana's is 1.
        assertTrue(comments.reports.get(1L).contains(me));

        // the sheet of one's own comment deletes it, the sheet of another's blocks its author
        commentView(article, "Agreed, Sam").findViewById(R.id.action_expand).performClick();
        dialogView(R.id.action_delete).performClick();
        waitFor(() -> comment(article, "Agreed, Sam") == null, 3000);
        // Of this user's two comments, only the first remains.
        waitFor(() -> comments.commentsBy(me).size() == 1, 3000);
        assertEquals(1, comments.commentsBy(me).size());
        commentView(article, SAM).findViewById(R.id.action_expand).performClick();
        dialogView(R.id.action_block).performClick();
        // Blocking hides at once, with no wait; other authors' comments stay.
        assertNull(comment(article, SAM));
        assertNotNull(comment(article, LIOR));
        // Report on a comment one voted on hides it as well
        commentView(article, LIOR).findViewById(R.id.action_expand).performClick();
        dialogView(R.id.action_report).performClick();
        waitFor(() -> comment(article, LIOR) == null, 3000);

        // a bad word is refused by the server
        type(article, "What the heck");
        send.performClick();
        waitFor(() -> screen(article).contains(article.getString(R.string.error_bad_words)), 3000);
        assertTrue(screen(article).contains(article.getString(R.string.error_bad_words)));

        // the next start's card shows the posted comment as the latest of its cluster
        Activity again = launchFromSplash();
        waitFor(() -> titles(again).size() == 10, 8000);
        assertTrue(texts(card(again, PARLIAMENT)).contains("A long night indeed"));
        // the reported comments stay hidden when the article's comments come again
        FragmentActivity reopened = openArticle(again, PARLIAMENT);
        assertNotNull(comment(reopened, "A long night indeed"));
        assertNull(comment(reopened, DANA));
        assertNull(comment(reopened, LIOR));
    }

    /** Opens the article of the card with that title, as a tap on the card does, and waits for its comments. */
    static FragmentActivity openArticle(Activity main, String title) throws Exception {
        // The card is tapped below, so the feed's ten cards must be there.
        waitFor(() -> titles(main).size() == 10, 8000);
        card(main, title).performClick();
        // Robolectric only records the started intent, so the article screen is built from it.
        Intent next = shadowOf(main).getNextStartedActivity();
        FragmentActivity article = Robolectric.buildActivity(ItemViewActivity.class, next).setup().get();
        // waitFor returns on timeout, so for an article without comments this takes the full 8
        // seconds and returns anyway.
        waitFor(() -> !comments(article).isEmpty(), 8000);
        return article;
    }

    /**
     * The texts of every TextView under view, depth first; EditTexts count too, and other leaves
     * add nothing.
     */
    static List<String> texts(View view) {
        List<String> lines = new ArrayList<>();
        if (view instanceof TextView) {
            lines.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lines.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return lines;
    }

    /**
     * The page fragment the pager shows now.
     */
    static ItemViewFragment page(Activity article) {
        ViewPager pager = article.findViewById(R.id.view_pager);
        return (ItemViewFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    static List<Comment> comments(Activity article) {
        Fragment page = page(article);
        // Before the page's view exists its comments are empty, so waitFor can poll this.
        if (page.getView() == null) {
            return new ArrayList<>();
        }
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        return ((ItemViewAdapter) list.getAdapter()).findAllWithModelClass(Comment.class);
    }

    /** The comment of the article's thread with that body, or null. */
    static Comment comment(Activity article, String body) {
        // First exact match on the body; null when there is none.
        for (Comment comment : comments(article)) {
            if (comment.getBody().equals(body)) {
                return comment;
            }
        }
        return null;
    }

    /** The row of the comment with that body, scrolled into view. */
    static View commentView(Activity article, String body) throws InterruptedException {
        // The comment must be in the thread, or this throws.
        RecyclerView list = page(article).getView().findViewById(R.id.recycler_view);
        int position = ((ItemViewAdapter) list.getAdapter()).getCommentIndex(comment(article, body).getId());
        // Rows off screen have no view holder, so the list scrolls and waits for the row to be
        // bound.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void type(Activity article, String text) {
        ((EditText) article.findViewById(R.id.edit_input)).setText(text);
    }

    /** A view of the dialog now shown (a comment's bottom sheet, the reply dialog). */
    static View dialogView(int id) throws InterruptedException {
        // Returns null when the view is not in the latest dialog after 2 seconds.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null, 2000);
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** The sign-in the app started (the profile tutorial): its last page signs in with Twitter; the first identity is chosen. */
    static void signInWithTwitter(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CreateUserProfileActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity tutorial = Robolectric.buildActivity(CreateUserProfileActivity.class, intent).setup().get();
        ((ViewPager) tutorial.findViewById(R.id.pager)).setCurrentItem(3);
        waitFor(() -> tutorial.findViewById(R.id.login_twitter_container) != null, 2000);
        tutorial.findViewById(R.id.login_twitter_container).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 8000);
        ListView identities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        identities.performItemClick(identities.getChildAt(0), 0, 0);
        // the tutorial's Smart Lock step ends in the profile
        waitFor(() -> shadowOf(tutorial).peekNextStartedActivity() != null, 3000);
        // Sign-in ends when the tutorial starts the profile screen.
        assertEquals(UserProfileActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }
}
