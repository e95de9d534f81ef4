/*
 * Checks that an anonymous commenter's posts move to a Google identity when sign-in is done from
 * the dialog shown for a won challenge. The test picks the device identity in comment settings,
 * records the user name the app stores, and posts a comment as that user. It then opens
 * MainActivity with notification extras so the dialog appears and signs in from it. Finally it
 * compares the server's comment records for the old and new names.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.SharedPreference;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.ArticleTest.withText;
import static com.elnovik.CommentSettingsTest.chooseIdentity;
import static com.elnovik.CommentsTest.PARLIAMENT;
import static com.elnovik.CommentsTest.comment;
import static com.elnovik.CommentsTest.openArticle;
import static com.elnovik.CommentsTest.type;
import static com.elnovik.SignInTest.chooseNetwork;
import static com.elnovik.SignInTest.googleAnswers;
import static com.elnovik.SignInTest.openCommentSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The anonymous user's data migrated to a social identity from the challenge-won dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MigrateTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        // server stays null when ContentServer.start() throws, so stopping is guarded.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void challengeWonDialogMigratesTheAnonymousUsersComments() throws Exception {
        server = ContentServer.start();
        CommentArea comments = server.area(CommentArea.class);
        Activity main = launchFromSplash();
        TextView login = openCommentSettings(main);
        chooseNetwork(login, R.id.radio_twitter);
        chooseIdentity("(AndroidDevice)");
        // Waiting on the stored nickname makes sure the identity choice was saved before the user
        // name is read.
        waitFor(() -> "AndroidDevice".equals(SharedPreference.readString("comments_nn", "")), 3000);
        String anonymous = SharedPreference.readString("comments_un", "");

        // a comment as the anonymous user, then the challenge is won: its dialog moves the user's data to Google
        Activity article = openArticle(main, PARLIAMENT);
        type(article, "Posted before the move");
        article.findViewById(R.id.input_send).performClick();
        waitFor(() -> comment(article, "Posted before the move") != null, 5000);
        // MainActivity is built directly with the extras a notification tap would carry; setup()
        // takes it through create, start and resume so the dialog can open.
        Intent won = new Intent(main, MainActivity.class).putExtra("from_notification", true).putExtra("type", 6)
                .putExtra("installs_obtained", 5);
        Activity winner = Robolectric.buildActivity(MainActivity.class, won).setup().get();
        // The latest dialog may be an earlier one, so the wait also requires the Google login row
        // inside it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.login_google_container) != null, 3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.login_google_container).performClick();
        googleAnswers(winner, "google-token-mia", "Mia");
        // The success text is formatted with the network name, and the wait looks for it anywhere
        // in the dialog's view tree.
        String moved = winner.getString(R.string.migration_succeeded, "Google");
        waitFor(() -> withText(dialog.getWindow().getDecorView(), moved) != null, 5000);
        // The app must now store the server's name for the Google token as its comment user. The
        // single earlier comment must belong to that name with the Google network, and none may
        // remain under the anonymous name.
        String mia = comments.userName("Google", "google-token-mia");
        assertEquals(mia, SharedPreference.readString("comments_un", ""));
        List<JsonObject> hers = comments.commentsBy(mia);
        assertEquals(1, hers.size());
        assertEquals("Posted before the move", hers.get(0).get("body").getAsString());
        assertEquals("Google", hers.get(0).get("authorNetwork").getAsString());
        assertTrue(comments.commentsBy(anonymous).isEmpty());
    }
}
