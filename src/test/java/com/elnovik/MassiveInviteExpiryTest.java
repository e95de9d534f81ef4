/*
 * Checks that an invite challenge entered and left unwon shows its expiry dialog at the next
 * start, and never again. Sessions are chained with launchFromSplash and leaveApp. The challenge
 * is entered in the second session, and daysPass then ages every challenge the InviteArea holds on
 * the server. The third start must show the dialog tagged massive_invite_expired; the fourth must
 * not.
 */
package com.elnovik;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.elnovik.social.CommentsManager;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.InviteArea;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedTest.titles;
import static com.elnovik.InterstitialTest.leaveApp;
import static com.elnovik.MassiveInviteTest.inviteFriends;
import static com.elnovik.MassiveInviteTest.challenge;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertEquals;

/**
 * The invite challenge's end: entered and not won within its days, it is told once, at the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MassiveInviteExpiryTest {

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void aChallengeNotWonInTimeIsToldOnce() throws Exception {
        server = ContentServer.start();
        MainActivity first = (MainActivity) launchFromSplash();
        // The first session only needs the silent login to finish; the challenge is entered in the
        // second.
        waitFor(CommentsManager::isLoggedInSilently, 8000);
        leaveApp(first);
        MainActivity second = (MainActivity) launchFromSplash();
        inviteFriends(second, "invite-c");
        // One pending invite on the server means the challenge is recorded, with an entryDate that
        // daysPass can move.
        waitFor(() -> challenge(server) != null && challenge(server).getAsJsonArray("pending").size() == 1, 5000);
        // 8 days is one more than the 7 in the expected subtitle.
        daysPass(8);
        leaveApp(second);

        MainActivity third = (MainActivity) launchFromSplash();
        waitFor(() -> expiredDialog(third) != null, 8000);
        assertNotNull(expiredDialog(third));
        TextView subtitle = expiredDialog(third).getDialog().findViewById(R.id.subtitle);
        assertEquals(third.getString(R.string.massive_dialog_expired_subtitle, third.getString(R.string.app_name), 7),
                subtitle.getText().toString());
        leaveApp(third);

        MainActivity fourth = (MainActivity) launchFromSplash();
        // Waits for the feed and then one more second, so that a dialog shown late would still be
        // caught by the null check.
        waitFor(() -> titles(fourth).size() >= 10, 8000);
        waitFor(() -> false, 1000);
        assertNull(expiredDialog(fourth));
    }

    private static DialogFragment expiredDialog(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("massive_invite_expired");
    }

    /** Days pass (the host's part): the server's record of when the user entered the challenge moves that far back. */
    private void daysPass(int days) {
        for (JsonObject challenge : server.area(InviteArea.class).challenges.values()) {
            // Subtracting from entryDate, which is in milliseconds, ages the entry. For example, 8
            // days moves it 691,200,000 ms earlier.
            challenge.addProperty("entryDate", challenge.get("entryDate").getAsLong() - TimeUnit.DAYS.toMillis(days));
        }
    }
}
