package com.elnovik;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.stubs.ContentServer;
import com.elnovik.stubs.InviteArea;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.FeedAdsTest.ad;
import static com.elnovik.InterstitialTest.leaveApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The invite challenge: offered in the feed from the second session, friends invited through App Invites, their
 * installs win it, and the ads-free reward stops the ads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class MassiveInviteTest {

    /**
     * Started inside the test and stopped after it; the helpers take the server as an argument
     * instead of reading this field.
     */
    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void twoInvitedFriendsWhoInstallWinTheChallengeAndTheAdsStop() throws Exception {
        server = ContentServer.start();
        // Installed before the first launch so the billing client connects to a service that owns
        // nothing and the first session can still show an ad.
        PlayStoreBilling.install();
        Activity first = launchFromSplash();
        // The first session only has to show a feed ad; leaving and relaunching makes the next
        // start the session where the promoter is expected.
        waitFor(() -> ad(first) != null, 15000);
        leaveApp(first);
        MainActivity main = (MainActivity) launchFromSplash();
        inviteFriends(main, "invite-a", "invite-b");
        // The challenge appears on the server only after the app reports the invitation ids, so
        // the wait covers both the record and its two pending invites.
        waitFor(() -> challenge(server) != null && challenge(server).getAsJsonArray("pending").size() == 2, 5000);
        assertEquals(2, challenge(server).getAsJsonArray("pending").size());

        // the friends' phones install the app from the invites, one of them twice
        installedFromInvite("invite-a", "friend-phone-1");
        // Two installs from the same phone leave the challenge unwon; the test expects the win
        // only once a second phone reports an install.
        installedFromInvite("invite-b", "friend-phone-1");
        assertFalse(challenge(server).get("won").getAsBoolean());
        installedFromInvite("invite-b", "friend-phone-2");
        assertTrue(challenge(server).get("won").getAsBoolean());

        leaveApp(main);
        // A fresh launch after the win is where the reward must show: the first ad manager stops
        // allowing ads and the feed no longer holds the promoter.
        MainActivity next = (MainActivity) launchFromSplash();
        waitFor(() -> !next.getManagers().get(0).canShowAds(), 10000);
        assertFalse(next.getManagers().get(0).canShowAds());
        assertNull(promoter(next));
    }

    /** The user taps the promoter's button, then the dialog's invite button; App Invites sends to two friends. */
    static void inviteFriends(MainActivity main, String... invitationIds) throws Exception {
        waitFor(() -> promoter(main) != null, 10000);
        assertNotNull(promoter(main));
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // The promoter is found by identity among the adapter's items, and its row is scrolled to
        // because RecyclerView only binds view holders for laid-out positions.
        int position = ((SummaryViewAdapter) list.getAdapter()).getItems().indexOf(promoter(main));
        list.scrollToPosition(position);
        // findViewHolderForAdapterPosition returns null until layout after the scroll has run,
        // hence the wait before clicking.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.action).performClick();
        // The click commits the dialog fragment asynchronously, and running pending transactions
        // lets findFragmentByTag find it.
        main.getSupportFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("invite_promoter");
        // The button is looked up in the dialog's window, not the activity's, because that is
        // where the dialog's R.id.action lives.
        waitFor(() -> dialog.getDialog().findViewById(R.id.action).isShown(), 5000);
        dialog.getDialog().findViewById(R.id.action).performClick();
        // Robolectric does not start the invite activity; it records the intent, and receiveResult
        // hands back RESULT_OK with the given ids as a String array extra. Any number of ids can
        // be passed.
        ShadowActivity.IntentForResult invite = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.intent.getAction());
        shadowOf(main).receiveResult(invite.intent, Activity.RESULT_OK,
                new Intent().putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", invitationIds));
    }

    /**
     * Returns the first MassiveInvitePromoter among the feed adapter's items, or null when the
     * feed holds none; the null case is how the win is checked.
     */
    static MassiveInvitePromoter promoter(Activity main) {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (Object item : ((SummaryViewAdapter) list.getAdapter()).getItems()) {
            if (item instanceof MassiveInvitePromoter) {
                return (MassiveInvitePromoter) item;
            }
        }
        return null;
    }

    /** The challenge the server holds for the app's user. */
    static JsonObject challenge(ContentServer server) {
        // Keyed by the user name the app stored under tags_un; returns null until the server holds
        // a challenge for that name.
        return server.area(InviteArea.class).challenges.get(SharedPreference.readString("tags_un", ""));
    }

    /** A friend's phone, installed from an invite, tells the server. */
    private static void installedFromInvite(String inviteId, String deviceId) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("inviteId", inviteId);
        body.addProperty("deviceId", deviceId);
        // setDoOutput makes the connection send a POST, and the request completes when
        // getResponseCode reads the reply, which must be 200.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://127.0.0.1:" + ContentServer.PORT
                + "/content/api/news/installed_from_invite.json").openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
    }
}
