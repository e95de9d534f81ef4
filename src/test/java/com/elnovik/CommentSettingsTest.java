/*
 * Drives MainActivity's comment settings against the content server stub. It signs in with Twitter
 * using the device-named identity, tries a taken and then a free nickname, blocks a commenter in
 * an article and clears the block list, turns comments off, registers a notification token and
 * turns reply notifications off, then signs out. Results are read both from SharedPreference keys
 * and from the stub's comment and device areas, and each check waits for the written value first.
 * chooseIdentity and changeNickname are static so other tests can reuse them.
 */
package com.elnovik;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elnovik.stubs.CommentArea;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.DeviceArea;
import com.elnovik.utilities.SharedPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.CommentsTest.PARLIAMENT;
import static com.elnovik.CommentsTest.SAM;
import static com.elnovik.CommentsTest.comment;
import static com.elnovik.CommentsTest.commentView;
import static com.elnovik.CommentsTest.dialogView;
import static com.elnovik.CommentsTest.openArticle;
import static com.elnovik.SignInTest.chooseNetwork;
import static com.elnovik.SignInTest.openCommentSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The comment settings of MainActivity's menu: nickname, blocked users, the comments and reply-notification
 * switches, sign out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CommentSettingsTest {

    /**
     * Set inside the test; the null check keeps a failed start from adding a second error in
     * stopServer.
     */
    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void nicknameBlockedUsersSwitchesAndSignOut() throws Exception {
        server = ContentServer.start();
        Activity main = launchFromSplash();
        TextView login = openCommentSettings(main);
        // signed in with Twitter, the anonymous identity chosen
        chooseNetwork(login, R.id.radio_twitter);
        // The identity line ending in "(AndroidDevice)" makes "comments_nn" become
        // "AndroidDevice".
        chooseIdentity("(AndroidDevice)");
        waitFor(() -> "AndroidDevice".equals(SharedPreference.readString("comments_nn", "")), 3000);
        // The user name stored under "comments_un" is the key the server's CommentArea uses for
        // display names.
        String me = SharedPreference.readString("comments_un", "");

        // a nickname another user has is not taken over; a free one is the user's
        changeNickname(main, "Dana");
        // The condition never holds, so this only lets a second pass; a refused nickname gives no
        // visible signal to wait for.
        waitFor(() -> false, 1000);
        assertFalse("Dana".equals(server.area(CommentArea.class).displayName(me)));
        changeNickname(main, "Noa");
        // Acceptance shows in the commenting_as string formatted with the new name.
        waitFor(() -> screen(main).contains(main.getString(R.string.commenting_as, "Noa")), 3000);
        assertEquals("Noa", SharedPreference.readString("comments_an", ""));
        assertEquals("Noa", server.area(CommentArea.class).displayName(me));

        // a user blocked in an article is shown again once the blocked users are cleared
        Activity article = openArticle(main, PARLIAMENT);
        commentView(article, SAM).findViewById(R.id.action_expand).performClick();
        dialogView(R.id.action_block).performClick();
        // Blocking hides the author's comment at once, without waiting for the server.
        assertNull(comment(article, SAM));
        // The clear button is on main's settings, reachable while the article activity is also
        // open; success shows the done string.
        main.findViewById(R.id.clear_blocked_users).performClick();
        waitFor(() -> screen(main).contains(main.getString(R.string.done)), 2000);
        assertTrue(screen(main).contains(main.getString(R.string.done)));
        // Reopening the article fetches its comments again, and SAM's comment is back.
        Activity again = openArticle(main, PARLIAMENT);
        assertNotNull(comment(again, SAM));

        // comments switched off: no comment box on the article
        main.findViewById(R.id.enable_comments).performClick();
        // The read defaults to true, so a false result proves the click wrote the key.
        assertFalse(SharedPreference.readBoolean("comments_ena", true));
        assertEquals(View.GONE, openArticle(main, PARLIAMENT).findViewById(R.id.bottom_input).getVisibility());

        // reply notifications: with FCM's token registered, switching them off makes the server forget the device
        Robolectric.setupService(FCMMessagingService.class).onNewToken("token-1");
        // Both the server's device record and the local "noti_dev_hash" must exist first, so the
        // later removal is a real change and not a registration that never happened.
        waitFor(() -> server.area(DeviceArea.class).device("token-1") != null
                && !SharedPreference.readString("noti_dev_hash", "").isEmpty(), 5000);
        main.findViewById(R.id.reply_notifications).performClick();
        assertFalse(SharedPreference.readBoolean("comments_reply_not", true));
        // The device is removed from the server asynchronously after the switch is turned off.
        waitFor(() -> server.area(DeviceArea.class).device("token-1") == null, 5000);
        assertNull(server.area(DeviceArea.class).device("token-1"));

        // sign out
        login.performClick();
        assertEquals(main.getString(R.string.signin), login.getText().toString());
        assertEquals("", SharedPreference.readString("comments_nn", ""));
    }

    /** The identity of the choose-identity dialog whose line ends so. */
    static void chooseIdentity(String ending) throws InterruptedException {
        // Waits for an AlertDialog that has a list view, which tells the identity chooser apart
        // from the nickname prompt. It clicks the first item whose text ends with the given suffix
        // and throws AssertionError if no item matches.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 8000);
        ListView identities = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < identities.getCount(); i++) {
            if (identities.getItemAtPosition(i).toString().endsWith(ending)) {
                identities.performItemClick(identities.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no identity " + ending);
    }

    /**
     * Opens the nickname prompt, sets the name in its text field and presses the positive button.
     * The wait requires a showing AlertDialog with no list view, so an identity list is never
     * mistaken for the prompt. The method does not wait for the server's answer; callers do.
     */
    static void changeNickname(Activity main, String name) throws InterruptedException {
        main.findViewById(R.id.edit_nickname).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() == null, 2000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's field is located by searching the dialog's view tree, not by id.
        EditText edit = find(dialog.getWindow().getDecorView());
        edit.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search that returns the first EditText in child order, checking the view itself
     * first, or null if the tree has none.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
