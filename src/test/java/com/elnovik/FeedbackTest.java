/*
 * Checks that a source suggestion typed into SendFeedbackActivity leaves the app as a mail intent.
 * Robolectric only records the start of the feedback screen, so the test builds that activity
 * itself from the recorded intent. It then inspects the intent-for-result fired by the send button
 * for its request code, action, recipient, subject and body.
 */
package com.elnovik;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.elnovik.menu.SendFeedbackActivity;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static com.elnovik.AppStart.launchFromSplash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Feedback and source suggestions by mail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FeedbackTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void aSuggestedSourceGoesToSupportByMail() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        shadowOf(main).clickMenuItem(R.id.action_suggest_source);
        // Robolectric records the started intent without running the activity, so the activity is
        // built and set up here from that same intent.
        Activity feedback = Robolectric.buildActivity(SendFeedbackActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) feedback.findViewById(R.id.feedback_text)).setText("The Harbour Gazette, harbour-gazette.example");
        feedback.findViewById(R.id.send).performClick();
        // The intent is read as a start-for-result so its request code can be compared with
        // Constants.SUGGEST_SOURCE_INTENT.
        ShadowActivity.IntentForResult mail = shadowOf(feedback).getNextStartedActivityForResult();
        assertEquals(Constants.SUGGEST_SOURCE_INTENT, mail.requestCode);
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals("mailto:support@aboutapp.example", mail.intent.getDataString());
        // Only the prefixes of the subject and body are pinned, so anything the app appends after
        // them does not break the test.
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(main.getString(R.string.suggest_source)));
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_TEXT).startsWith("The Harbour Gazette, harbour-gazette.example"));
    }
}
