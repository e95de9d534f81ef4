/*
 * Opens the Community tab against the stub server and signs in through the floating button. It
 * then checks one post's detail screen: its comments and replies, sending a comment, and voting.
 * It also votes in an open poll and an expired poll from their cards, reports another user's
 * entry, and deletes one of the user's own. Screen text is compared with what serverFeed reads
 * back from the server, as lists of strings for a mailbox and field. Compose, submit and type come
 * from CommunityComposeTest.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.stubs.ContentServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.CommunityComposeTest.compose;
import static com.elnovik.CommunityComposeTest.submit;
import static com.elnovik.CommunityComposeTest.type;
import static com.elnovik.CommunityTest.BIKE_LANE;
import static com.elnovik.CommunityTest.BRIDGE_POLL;
import static com.elnovik.CommunityTest.BUDGET_POLL;
import static com.elnovik.CommunityTest.TIP;
import static com.elnovik.CommunityTest.card;
import static com.elnovik.CommunityTest.entry;
import static com.elnovik.CommunityTest.openCommunity;
import static com.elnovik.CommunityTest.serverFeed;
import static com.elnovik.CommunityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A community entry and its comments, votes, poll votes, reports and deletes, from the Community tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommunityEntryTest {

    /**
     * Set inside the test and null-checked in stopServer, so a failed start adds no second error.
     */
    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void openAPostCommentAndVoteThenVoteInPollsReportAndDelete() throws Exception {
        server = ContentServer.start();
        Activity main = openCommunity();
        // The four community entries must be loaded before their cards are used.
        waitFor(() -> titles(main).size() == 4, 8000);
        // Signed out, the button starts the sign-in, which CommunityTest.signIn then completes.
        main.findViewById(R.id.fab).performClick();
        CommunityTest.signIn(main);
        main.onBackPressed(); // closes the button's choices the sign-in opened

        // the post with its comments and their replies
        card(main, BIKE_LANE).findViewById(R.id.container).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SoapboxItemActivity.class.getName(), started.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so a false result shows the extra is present and
        // set to false.
        assertFalse(started.getBooleanExtra("bundle_scroll_comments", true)); // the entry's body opens at its top
        Activity post = Robolectric.buildActivity(SoapboxItemActivity.class, started).setup().get();
        // Waiting for the reply text means the nested replies have rendered, not just the
        // top-level comments.
        waitFor(() -> screen(post).contains("Me too, see you there."), 8000);
        assertTrue(screen(post).containsAll(Arrays.asList(BIKE_LANE, "Finally! I ride there every day.",
                "Hope they extend it to the park.", "Me too, see you there.")));

        // a comment of one's own
        EditText input = post.findViewById(R.id.edit_input);
        input.setText("Tried it on the way to work, smooth ride.");
        post.findViewById(R.id.input_send).performClick();
        // The cleared input field is the sign that the comment was sent.
        waitFor(() -> input.length() == 0, 8000);
        assertEquals(0, input.length());
        assertTrue(screen(post).contains("Tried it on the way to work, smooth ride."));

        // an up-vote counts once; a second vote gives its message
        post.findViewById(R.id.action_up_vote).performClick();
        // Counts come back as strings; the voted post is the first entry listed in General, and
        // its count goes from 3 to 4.
        waitFor(() -> serverFeed("General", "upVotes").get(0).equals("4"), 8000);
        assertEquals("4", serverFeed("General", "upVotes").get(0));
        // A down-vote after the up-vote is refused with the cannot-vote-twice message, and both
        // counts stay at 4 and 0.
        post.findViewById(R.id.action_down_vote).performClick();
        waitFor(() -> screen(post).contains(post.getString(R.string.error_cannot_vote_twice)), 8000);
        assertTrue(screen(post).contains(post.getString(R.string.error_cannot_vote_twice)));
        assertEquals(Arrays.asList("4", "0"), Arrays.asList(serverFeed("General", "upVotes").get(0), serverFeed("General", "downVotes").get(0)));
        // Finishing the detail screen returns to main without delivering any result.
        post.finish();

        // a vote in the open poll shows its results; the expired poll shows its final results and takes no vote
        optionOf(main, BRIDGE_POLL, "No").performClick();
        // Voting fills the poll's results, and No then holds 2 votes.
        waitFor(() -> ((SoapboxPoll) entry(main, BRIDGE_POLL)).hasPollResults(), 8000);
        SoapboxPoll bridge = (SoapboxPoll) entry(main, BRIDGE_POLL);
        assertEquals(Integer.valueOf(2), bridge.pollResult.votes.get("No"));
        waitFor(() -> screen(main).contains("29%"), 3000);
        assertTrue(screen(main).containsAll(Arrays.asList("42%", "29%")));
        // The expired poll's results load without a vote. Pressing Roads only shows poll_closed,
        // and its count stays at 2.
        waitFor(() -> ((SoapboxPoll) entry(main, BUDGET_POLL)).hasPollResults(), 8000);
        optionOf(main, BUDGET_POLL, "Roads").performClick();
        waitFor(() -> screen(main).contains(main.getString(R.string.poll_closed)), 3000);
        assertTrue(screen(main).contains(main.getString(R.string.poll_closed)));
        assertEquals(Integer.valueOf(2), ((SoapboxPoll) entry(main, BUDGET_POLL)).pollResult.votes.get("Roads"));

        // a reported entry is hidden; so is one's own deleted entry, which the server no longer lists
        CommunityTest.expand(main, TIP);
        CommunityTest.sheetAction(main, R.id.action_report).performClick();
        waitFor(() -> !titles(main).contains(TIP), 3000);
        assertFalse(titles(main).contains(TIP));
        // A fresh post of the user's own, made with the compose and submit helpers, is the one to
        // delete.
        Activity lost = compose(main, R.id.fab_post);
        type(lost, R.id.edit_title, "Lost keys near the park");
        type(lost, R.id.edit_body, "A ring of three keys with a red tag.");
        submit(main, lost);
        waitFor(() -> titles(main).contains("Lost keys near the park"), 8000);
        CommunityTest.expand(main, "Lost keys near the park");
        // The sheet of one's own entry hides the report action.
        assertFalse(CommunityTest.sheetAction(main, R.id.action_report).isShown());
        CommunityTest.sheetAction(main, R.id.action_delete).performClick();
        // The deletion is confirmed on the server, not only on screen.
        waitFor(() -> !serverFeed("General", "title").contains("Lost keys near the park"), 8000);
        assertFalse(titles(main).contains("Lost keys near the park"));
        assertFalse(serverFeed("General", "title").contains("Lost keys near the park"));
    }

    /** The option of a poll's card with this text. */
    static View optionOf(Activity main, String poll, String option) throws InterruptedException {
        // Each option view is tagged with its text; isShown also requires every ancestor to be
        // visible.
        View found = card(main, poll).findViewWithTag(option);
        assertTrue(found.isShown());
        return found;
    }
}
