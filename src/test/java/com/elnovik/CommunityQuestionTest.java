/*
 * Drives the Community tab's question-and-answer flow end to end under Robolectric, against a
 * ContentServer stub that the test starts and the @After method stops. The one test works in
 * stages: it answers an existing question, leaving and restoring a draft on the way, then asks a
 * new question that receives the bot's answer. The asker keeps that answer, accepts it as best,
 * and finally checks that an answer posted to one open question does not appear on another. The
 * static helpers turn clicks into activities. openQuestion and startAnswer each take the intent a
 * click recorded and build that screen, pickDialogItem taps an item in a tagged dialog, and row
 * finds a list row by its text.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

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
import static com.elnovik.CommunityTest.BATTERY_QUESTION;
import static com.elnovik.CommunityTest.card;
import static com.elnovik.CommunityTest.openCommunity;
import static com.elnovik.CommunityTest.tabs;
import static com.elnovik.CommunityTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Questions and answers: answering with a draft kept, the answer bot, accepting an answer, from the Community tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommunityQuestionTest {

    /**
     * This text is expected on BATTERY_QUESTION's screen and is also the answer the bot gives to
     * MINE, so one constant checks both.
     */
    private static final String HEAT = "Keep the battery between 20 and 80 percent and keep the phone out of the heat.";
    private static final String SAVER = "Turn on battery saver and lower the screen brightness.";
    private static final String MINE = "How long should a phone battery last?";

    /**
     * Assigned only after ContentServer.start() returns, so it stays null if starting fails, which
     * is why stopServer checks for null.
     */
    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void answerAQuestionThenAskOneTheBotAnswersAndAcceptIt() throws Exception {
        server = ContentServer.start();
        Activity main = openCommunity();
        main.findViewById(R.id.fab).performClick();
        CommunityTest.signIn(main);
        main.onBackPressed(); // closes the button's choices the sign-in opened
        // The tab at index 1 is where BATTERY_QUESTION's title is awaited, for up to 8000 ms.
        tabs(main).getTabAt(1).select();
        waitFor(() -> titles(main).contains(BATTERY_QUESTION), 8000);

        // the question with its answers
        Activity question = openQuestion(main, BATTERY_QUESTION);
        waitFor(() -> screen(question).contains(SAVER), 8000);
        assertTrue(screen(question).containsAll(Arrays.asList(BATTERY_QUESTION, HEAT, SAVER)));

        // leaving the answer with text offers to keep a draft; the draft comes back
        Activity answer = startAnswer(question);
        type(answer, R.id.edit_body, "Avoid charging it overnight");
        answer.onBackPressed();
        // Item 0 of the dialog tagged dismiss_answer is the choice that keeps the draft, which the
        // text restored on the second answer screen confirms.
        pickDialogItem(answer, "dismiss_answer", 0);
        assertTrue(answer.isFinishing());
        // A second answer screen, started from the same question after the first finished, shows
        // that the draft outlives that screen.
        Activity again = startAnswer(question);
        assertEquals("Avoid charging it overnight", ((EditText) again.findViewById(R.id.edit_body)).getText().toString());
        type(again, R.id.edit_body, "Avoid charging it overnight every night.");
        again.findViewById(R.id.button_submit).performClick();
        waitFor(again::isFinishing, 8000);
        waitFor(() -> screen(question).contains("Avoid charging it overnight every night."), 8000);
        assertTrue(screen(question).contains("Avoid charging it overnight every night."));
        question.finish();

        // the asker of a question gets the bot's answer, found among the answers of a question sharing its words
        Activity ask = compose(main, R.id.fab_question);
        type(ask, R.id.edit_title, MINE);
        type(ask, R.id.edit_body, "Mine is two years old and fading.");
        submit(main, ask);
        waitFor(() -> titles(main).contains(MINE), 8000);
        Activity mine = openQuestion(main, MINE);
        waitFor(() -> screen(mine).contains(HEAT), 8000);
        assertTrue(screen(mine).contains(HEAT));
        // Entry 0 of the Technology list is MINE, as the title check below confirms, and its count
        // is still 0: the bot's answer is shown but not counted until it is kept.
        assertEquals(0, CommunityTest.serverEntries("Technology").get(0).get("answers").getAsInt());
        // Keeping the bot's answer is what raises the server's answer count from 0 to 1.
        row(mine, HEAT).findViewById(R.id.text_accept_answer).performClick();
        waitFor(() -> CommunityTest.serverEntries("Technology").get(0).get("answers").getAsInt() == 1, 8000);
        assertEquals(1, CommunityTest.serverEntries("Technology").get(0).get("answers").getAsInt());
        mine.finish();

        // kept, it is an answer like the others: the asker accepts it as the best one
        Activity reopened = openQuestion(main, MINE);
        // The row, its best-answer action and that action's visibility are each tested before use,
        // because any of them can be missing while the list fills in.
        waitFor(() -> row(reopened, HEAT) != null && row(reopened, HEAT).findViewById(R.id.action_best_answer) != null
                && row(reopened, HEAT).findViewById(R.id.action_best_answer).isShown(), 8000);
        row(reopened, HEAT).findViewById(R.id.action_best_answer).performClick();
        waitFor(() -> CommunityTest.serverEntries("Technology").get(0).has("acceptedAnswer"), 8000);
        assertEquals(MINE, CommunityTest.serverEntries("Technology").get(0).get("title").getAsString());
        assertEquals(HEAT, CommunityTest.serverEntries("Technology").get(0).getAsJsonObject("acceptedAnswer").get("body").getAsString());

        // an answer to one question stays off the screen of another question that is open
        Activity battery = openQuestion(main, BATTERY_QUESTION);
        waitFor(() -> screen(battery).contains(SAVER), 8000);
        // The answer is started from MINE's screen while BATTERY_QUESTION's screen is also open,
        // so the new text must reach only the screen it belongs to.
        Activity answerMine = startAnswer(reopened);
        type(answerMine, R.id.edit_body, "Replace it once it fades.");
        answerMine.findViewById(R.id.button_submit).performClick();
        waitFor(() -> screen(reopened).contains("Replace it once it fades."), 8000);
        assertTrue(screen(reopened).contains("Replace it once it fades."));
        assertFalse(screen(battery).contains("Replace it once it fades."));
    }

    static Activity openQuestion(Activity main, String title) throws InterruptedException {
        // Under Robolectric the click only records an intent, and getNextStartedActivity consumes
        // it, so each click must pair with exactly one such call. The activity is then built from
        // that intent and taken through setup by the test itself.
        card(main, title).findViewById(R.id.container).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SoapboxQuestionActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SoapboxQuestionActivity.class, started).setup().get();
    }

    /** The question's answer button opens the answer's compose screen. */
    static Activity startAnswer(Activity question) throws InterruptedException {
        waitFor(() -> question.findViewById(R.id.action_for_question) != null, 3000);
        question.findViewById(R.id.action_for_question).performClick();
        Intent started = shadowOf(question).getNextStartedActivity();
        assertEquals(ComposeSoapboxAnswerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ComposeSoapboxAnswerActivity.class, started).setup().get();
    }

    static void pickDialogItem(Activity activity, String tag, int position) throws InterruptedException {
        // The dialog fragment may be added after the back press, so the lookup by tag waits up to
        // 3000 ms before it is cast.
        waitFor(() -> ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag) != null, 3000);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ListView items = dialog.getListView();
        // Taps the item with no view, passing position as both the position and the id.
        items.performItemClick(null, position, position);
        // The condition never holds, so this spends the whole 200 ms window and gives the tap's
        // effects time to land before the caller checks them.
        waitFor(() -> false, 200);
    }

    /** The row of the question screen's list that shows this text. */
    static View row(Activity question, String text) {
        RecyclerView list = question.findViewById(R.id.recycler_view);
        // Only rows currently attached to the RecyclerView are searched. A row that is not laid
        // out yields null, which callers such as the best-answer wait guard against.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (CommunityTest.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
