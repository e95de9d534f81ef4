/*
 * Robolectric tests of FCM data messages: each message is built as a Bundle and handed to
 * FCMMessagingService on its own thread. The test then looks up the posted notification by its id
 * in the shadow NotificationManager. Tapping is done by sending the notification's content intent.
 * The most recently started activity is checked and built, and the started-activity queue is
 * cleared between taps. Later steps use the article notification's Read later action, the Saved
 * tab and a followed-user message sent after a sign-in. A second test checks that no notification
 * is posted when the notifications preference is off.
 */
package com.elnovik;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.elnovik.database.EngagementsDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.fragments.MassiveInviteCompletedDialog;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.LoginIdentity;
import com.elnovik.stubs.ContentServer;
import com.elnovik.utilities.SharedPreference;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import static com.elnovik.AppStart.launchFromSplash;
import static com.elnovik.AppStart.screen;
import static com.elnovik.AppStart.waitFor;
import static com.elnovik.SignInTest.chooseIdentity;
import static com.elnovik.SignInTest.chooseNetwork;
import static com.elnovik.SignInTest.openCommentSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FCM delivers a data message, the app posts a notification, and the notification opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Article titles and comment texts the opened screens must show; they come from the content
     * the stub server serves.
     */
    private static final String PARLIAMENT = "Parliament passes the new budget after a long night";
    private static final String VOTED_COMMENT = "Comment 1 on retail sales climb ahead of the holidays";
    private static final String REPLIED_COMMENT = "Comment 5 on city wins the cup in extra time";
    private static final String TELESCOPE = "Telescope finds water vapour on a distant planet";

    private ContentServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void eachKindOfPushOpensItsScreenWithItsItem() throws Exception {
        server = ContentServer.start();
        installShareTarget();
        // the app is in the background: a badge is told by a notification
        deliver("badge_obtained", "user_badge_type", "reader", "user_badge_level", "1");
        // The badge message has a collapse key, and its notification is found under the TYPE_BADGE
        // id rather than an item id.
        assertNotNull(notification(FCMMessagingService.TYPE_BADGE).getLargeIcon());
        Activity badge = open(FCMMessagingService.TYPE_BADGE, WonBadgeActivity.class);
        // The badge type from the message's data reaches the opened screen as the "badgeType"
        // extra.
        assertEquals("reader", badge.getIntent().getStringExtra("badgeType"));

        // With no collapse key, the article alert is posted under its item id, so 10000 finds it.
        deliver(null, "alert", PARLIAMENT, "item_id", "10000", "summary_id", "1000",
                "imageURL", "img10000_640_360.jpg", "uri", "http://dailyplanet.example/news/10000");
        Notification article = notification(10000);
        // The second action is used further down as Read later.
        assertEquals(2, article.actions.length);
        Activity articleView = open(10000, ItemViewActivity.class);
        waitFor(() -> screen(articleView).contains(PARLIAMENT), 5000);
        assertTrue(screen(articleView).contains(PARLIAMENT));

        // a reply to a comment of the user opens the article at that comment; its engagement is clicked and seen
        deliver(null, "comments_alert", "Agreed", "author", "Lior", "item_id", "10020", "comment_id", "99", "in_reply_to", "8");
        Activity replied = open(FCMMessagingService.TYPE_COMMENT_REPLY, ItemViewActivity.class);
        waitFor(() -> screen(replied).contains(REPLIED_COMMENT), 5000);
        assertTrue(screen(replied).contains(REPLIED_COMMENT));
        // The engagement's comment id is the in_reply_to value 8, the comment that was replied to,
        // not the reply's own id 99.
        assertEngagementOpened("GOT-REPLIES-ON-COMMENT", 10020, 8);

        deliver(null, "comments_alert", "Agreed", "author", "Lior", "item_id", "900001", "comment_id", "99",
                "in_reply_to", "98", "comment_type", "post");
        // With comment_type "post", the same reply notification opens SoapboxItemActivity instead
        // of the article screen.
        Activity post = open(FCMMessagingService.TYPE_COMMENT_REPLY, SoapboxItemActivity.class);
        assertEquals(900001, post.getIntent().getLongExtra("itemID", 0));
        assertEquals(1, post.getIntent().getIntExtra("bundle_sp_entry_type", -1));

        // votes on a comment open the article at that comment
        deliver(null, "comment_voted_alert", "Comment 1 on retail", "author", "Sam", "item_id", "10090", "comment_id", "12", "upvotes", "3");
        Activity voted = open(FCMMessagingService.TYPE_COMMENT_VOTES, ItemViewActivity.class);
        waitFor(() -> screen(voted).contains(VOTED_COMMENT), 5000);
        assertTrue(screen(voted).contains(VOTED_COMMENT));
        // Here there is no in_reply_to, so the engagement keeps comment_id 12.
        assertEngagementOpened("GOT-VOTES-ON-COMMENT", 10090, 12);

        deliver(null, "item_tagged_alert", "Your tag was popular", "item_id", "10030", "upvotes", "4", "tag", "Important", "time", "1700000000000");
        Activity tagged = open(FCMMessagingService.TYPE_POPULAR_TAG, ItemViewActivity.class);
        waitFor(() -> screen(tagged).contains(TELESCOPE), 5000);
        assertTrue(screen(tagged).contains(TELESCOPE));
        // A tag engagement has no comment, so its comment id is -1.
        assertEngagementOpened("TAGGED-AN-ITEM", 10030, -1);

        deliver("won_invite_challenge", "installs_obtained", "5");
        FragmentActivity won = (FragmentActivity) open(FCMMessagingService.TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED, MainActivity.class);
        assertNotNull(won.getSupportFragmentManager().findFragmentByTag(MassiveInviteCompletedDialog.TAG));

        // a post's votes come after the closed poll: each notification still opens its own entry
        deliver("poll_closed", "poll_closed", "Best team of the year?", "poll_id", "900002", "total_votes", "7");
        deliver("post_vote", "post_vote", "Match report", "post_id", "900001", "upvotes", "3");
        // The poll was delivered before the post vote; its notification must still carry poll
        // 900002 after the later one is posted.
        Activity poll = open(FCMMessagingService.TYPE_POLL_CLOSED, SoapboxItemActivity.class);
        assertEquals(900002, poll.getIntent().getLongExtra("itemID", 0));
        assertEquals(0, poll.getIntent().getIntExtra("bundle_sp_entry_type", -1));

        deliver("question_answered", "question_answered", "Where to watch the game?", "mailbox", "Sports", "question_id", "900003");
        // This notification's id is the hashCode of a string that starts with the question id.
        Activity question = open("900003_14".hashCode(), SoapboxQuestionActivity.class);
        assertEquals(900003, question.getIntent().getLongExtra("itemID", 0));

        // the article's "Read later" action saves it: the Saved tab lists it
        article.actions[1].actionIntent.send();
        Intent readLater;
        // Services are taken from the queue one by one until one targets SaveReadLaterService; a
        // started service without a component compares as null and is skipped.
        do {
            // other libraries start services of Play Services too
            readLater = shadowOf(ElnoVikApplication.getinstance()).getNextStartedService();
        } while (!SaveReadLaterService.class.getName().equals(readLater.getComponent() == null ? null : readLater.getComponent().getClassName()));
        Service service = Robolectric.buildService(SaveReadLaterService.class, readLater).create().get();
        // The service is created and given the intent by hand, as the system would do with startId
        // 1.
        service.onStartCommand(readLater, 0, 1);
        // A fresh launch shows the saved article in the Saved tab, so the save outlived the
        // service call.
        Activity main = launchFromSplash();
        main.findViewById(R.id.nav_saved).performClick();
        waitFor(() -> screen(main).contains(PARLIAMENT), 5000);
        assertTrue(screen(main).contains(PARLIAMENT));

        // signed in with Twitter, the user is followed: the notification opens the user's followers
        chooseNetwork(openCommentSettings(main), R.id.radio_twitter);
        chooseIdentity(0);
        // The followed-user message is delivered only after the network choice is stored, so the
        // notification is built for the signed-in identity.
        waitFor(() -> "Twitter".equals(SharedPreference.readString("comments_nn", "")), 3000);
        deliver("user_followed_me", "networkName", "Facebook", "userName", "fb-dana", "displayName", "Dana");
        // The notification id is the hashCode of the followed user's userName from the message.
        Activity followers = open("fb-dana".hashCode(), FollowersFollowingActivity.class);
        LoginIdentity me = followers.getIntent().getParcelableExtra("bundle_id");
        // The followers screen is opened for the signed-in identity, not for the user in the
        // message.
        assertEquals(SharedPreference.readString("comments_un", ""), me.userName);
        // The default true makes the check fail if the extra is missing.
        assertFalse(followers.getIntent().getBooleanExtra("bundle_isfollowing", true));
    }

    @Test
    public void noNotificationWhenNotificationsAreOff() throws Exception {
        server = ContentServer.start();
        // The preference is written before any delivery, so both messages below find it off.
        SharedPreference.writeBoolean("notificationsEnabled", false);
        deliver(null, "alert", PARLIAMENT, "item_id", "10000", "summary_id", "1000");
        deliver(null, "comment_voted_alert", "Comment 1 on retail", "author", "Sam", "item_id", "10090", "comment_id", "12", "upvotes", "3");
        // Both an article alert and a comment vote are dropped, not only one kind.
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    /** The phone has an app that shares text (the article notification's Share action lists it). */
    private static void installShareTarget() throws Exception {
        // The package and class exist only in the shadow package manager.
        ComponentName messages = new ComponentName("com.example.messages", "com.example.messages.ShareActivity");
        ShadowPackageManager packages = shadowOf(ElnoVikApplication.getinstance().getPackageManager());
        packages.addActivityIfNotPresent(messages);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        // Implicit activity intents resolve only to filters with CATEGORY_DEFAULT, so the share
        // target needs it as well as the text/plain type.
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        packages.addIntentFilterForActivity(messages, send);
    }

    /** FCM delivers a data message (its collapse key apart from the data) to the service, on a thread of its own. */
    private static void deliver(String collapseKey, String... data) throws Exception {
        Bundle message = new Bundle();
        if (collapseKey != null) {
            message.putString("collapse_key", collapseKey);
        }
        // Varargs are read as key, value pairs, so an odd count throws; e.g. ("item_id", "10000")
        // puts item_id=10000 into the Bundle.
        for (int i = 0; i < data.length; i += 2) {
            message.putString(data[i], data[i + 1]);
        }
        FCMMessagingService service = Robolectric.setupService(FCMMessagingService.class);
        Thread fcm = new Thread(() -> service.onMessageReceived(new RemoteMessage(message)));
        fcm.start();
        // Waits up to ten seconds for the handler thread to end, so the notification is posted
        // before the caller looks it up.
        waitFor(() -> !fcm.isAlive(), 10000);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) ElnoVikApplication.getinstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Fails at once with a clear assertion when no notification has that id, instead of a null
     * pointer later.
     */
    private static Notification notification(int id) {
        Notification notification = shadowOf(notificationManager()).getNotification(id);
        assertNotNull(notification);
        return notification;
    }

    /** The user taps the notification: the system starts its back stack and creates the screen on top. */
    @SuppressWarnings("unchecked")
    private static Activity open(int id, Class<? extends Activity> screen) throws Exception {
        notification(id).contentIntent.send();
        // the last started is on top; its parents are created only when the user goes back
        Intent top = shadowOf(ElnoVikApplication.getinstance()).getNextStartedActivity();
        // Clearing the queue keeps back-stack parents and earlier starts from being taken by the
        // next open.
        shadowOf(ElnoVikApplication.getinstance()).clearNextStartedActivities();
        assertEquals(screen.getName(), top.getComponent().getClassName());
        // The cast is unchecked but holds because the class came in as an Activity subclass.
        return Robolectric.buildActivity((Class<Activity>) screen, top).setup().get();
    }

    /**
     * Checks only the first stored engagement with this type and item id, and fails if none
     * matches.
     */
    private static void assertEngagementOpened(String type, long itemId, long commentId) {
        for (EngagementMetadata engagement : EngagementsDBAdapter.getInstance(ElnoVikApplication.getinstance()).getAll()) {
            if (engagement.getType().equals(type) && engagement.getItemId() == itemId) {
                assertEquals(commentId, engagement.getCommentId());
                assertTrue(engagement.isClicked() && engagement.isSeen());
                return;
            }
        }
        throw new AssertionError("no engagement " + type + " of " + itemId);
    }
}
