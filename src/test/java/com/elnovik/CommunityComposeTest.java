package com.elnovik;

import android.app.Activity;
import android.content.Intent;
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
import static com.elnovik.CommunityTest.entry;
import static com.elnovik.CommunityTest.openCommunity;
import static com.elnovik.CommunityTest.serverFeed;
import static com.elnovik.CommunityTest.tabs;
import static com.elnovik.CommunityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Writing posts, polls and questions in the community and editing them, from the Community tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommunityComposeTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void composeAPostAPollAndAQuestionThenEditThePost() throws Exception {
        server = ContentServer.start();
        Activity main = openCommunity();
        // Four entries are in the first tab before anything is written.
        waitFor(() -> titles(main).size() == 4, 8000);

        // signed out, the button asks to sign in first
        main.findViewById(R.id.fab).performClick();
        // peek leaves the started intent queued, where get would take it.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        CommunityTest.signIn(main);

        // signed in, the button's choices open; leaving the compose screen with text keeps a draft, which comes back next time
        Activity draft = choose(main, R.id.fab_post);
        type(draft, R.id.edit_title, "Cafe opens on the corner");
        // Back with text in the title finishes the screen and leaves a draft; the result is handed
        // back to main by hand.
        draft.onBackPressed();
        deliverResult(main, draft);
        waitFor(() -> screen(main).contains(main.getString(R.string.last_draft_saved)), 3000);
        assertTrue(screen(main).contains(main.getString(R.string.last_draft_saved)));
        // The FAB again: the draft's title comes back filled in.
        Activity post = compose(main, R.id.fab_post);
        assertEquals("Cafe opens on the corner", ((EditText) post.findViewById(R.id.edit_title)).getText().toString());
        type(post, R.id.edit_body, "Good coffee and a quiet back room.");
        submit(main, post);
        waitFor(() -> titles(main).get(0).equals("Cafe opens on the corner"), 8000);

        // a poll of three options and two days; a bad word in its title is refused with its message
        Activity poll = compose(main, R.id.fab_poll);
        type(poll, R.id.edit_title, "Best time for the darn street fair?");
        type(poll, R.id.edit_option1, "Spring");
        type(poll, R.id.edit_option2, "Summer");
        type(poll, R.id.edit_option3, "Autumn");
        poll.findViewById(R.id.button_poll_duration).performClick();
        // Two days.
        CommunityTest.pickPollDuration(poll, 2);
        poll.findViewById(R.id.button_submit).performClick();
        waitFor(() -> screen(poll).contains(poll.getString(R.string.error_bad_words)), 8000);
        assertTrue(screen(poll).contains(poll.getString(R.string.error_bad_words)));
        // A refused submit keeps the screen open, so the title can be fixed and sent again.
        assertFalse(poll.isFinishing());
        type(poll, R.id.edit_title, "Best time for the street fair?");
        submit(main, poll);
        waitFor(() -> titles(main).get(0).equals("Best time for the street fair?"), 8000);
        assertEquals(Arrays.asList("Spring", "Summer", "Autumn"), ((SoapboxPoll) entry(main, "Best time for the street fair?")).options);
        assertTrue(screen(main).containsAll(Arrays.asList("Spring", "Summer", "Autumn")));

        // Tab 1 lists two entries.
        tabs(main).getTabAt(1).select();
        waitFor(() -> titles(main).size() == 2, 8000);
        Activity question = compose(main, R.id.fab_question);
        type(question, R.id.edit_title, "Where can I recycle old phones?");
        type(question, R.id.edit_body, "Looking for a drop-off point in town.");
        submit(main, question);
        waitFor(() -> titles(main).get(0).equals("Where can I recycle old phones?"), 8000);

        // the server lists them at the top of their mailboxes; the poll closes in two days
        assertEquals(Arrays.asList("Best time for the street fair?", "Cafe opens on the corner", CommunityTest.BIKE_LANE),
                serverFeed("General", "title").subList(0, 3));
        // expirationDate is read as seconds left. Two days is 48 × 3600 = 172800, and the lower
        // bound of 169200 allows for the time spent before the read.
        long left = Long.parseLong(serverFeed("General", "expirationDate").get(0));
        assertTrue(left > 47 * 3600 && left <= 48 * 3600);
        assertEquals("Where can I recycle old phones?", serverFeed("Technology", "title").get(0));

        // edit the post from its action sheet
        tabs(main).getTabAt(0).select();
        waitFor(() -> titles(main).contains("Cafe opens on the corner"), 8000);
        CommunityTest.expand(main, "Cafe opens on the corner");
        CommunityTest.sheetAction(main, R.id.action_edit).performClick();
        Intent editIntent = shadowOf(main).getNextStartedActivity();
        // Built by hand from the recorded intent.
        Activity edit = Robolectric.buildActivity(ComposeSoapboxEntryActivity.class, editIntent).setup().get();
        // The title is filled in after the screen starts, so the test waits for it.
        waitFor(() -> ((EditText) edit.findViewById(R.id.edit_title)).getText().length() > 0, 8000);
        assertEquals("Cafe opens on the corner", ((EditText) edit.findViewById(R.id.edit_title)).getText().toString());
        type(edit, R.id.edit_title, "Cafe opens on the corner of Elm Street");
        submit(main, edit);
        waitFor(() -> titles(main).contains("Cafe opens on the corner of Elm Street"), 8000);
        assertFalse(titles(main).contains("Cafe opens on the corner"));
        // The edited post keeps its place, second behind the poll, rather than moving to the top.
        assertEquals("Cafe opens on the corner of Elm Street", serverFeed("General", "title").get(1));
    }

    /** Opens the compose screen through the button's choices (the FAB, then one of post, poll or question). */
    static Activity compose(Activity main, int choice) throws InterruptedException {
        main.findViewById(R.id.fab).performClick();
        return choose(main, choice);
    }

    /** Picks one of the button's choices on screen, which opens the compose screen. */
    static Activity choose(Activity main, int choice) throws InterruptedException {
        // The choices appear after the FAB click, so the test waits for them.
        waitFor(() -> main.findViewById(choice) != null, 3000);
        main.findViewById(choice).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // Every choice opens the same compose activity.
        assertEquals(ComposeSoapboxEntryActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeSoapboxEntryActivity.class, started).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Submits the compose screen and hands its result back to the screen that started it. */
    static void submit(Activity main, Activity compose) throws InterruptedException {
        compose.findViewById(R.id.button_submit).performClick();
        // If the screen has not finished within 8 seconds, the assert in deliverResult fails.
        waitFor(compose::isFinishing, 8000);
        deliverResult(main, compose);
    }

    /** The host's part: a finished screen's result goes to the activity that started it. */
    static void deliverResult(Activity main, Activity finished) {
        assertTrue(finished.isFinishing());
        // receiveResult finds the request by the intent that started the screen, hence
        // finished.getIntent(); main's onActivityResult then runs with the result code and data
        // that were set.
        shadowOf(main).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
