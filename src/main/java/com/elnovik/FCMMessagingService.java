/*
 * Turns incoming Firebase Cloud Messaging data messages into Android notifications.
 * onMessageReceived classifies each payload with getNotificationType, which looks at which alert
 * keys are filled and at the collapse key, and then hands it to one generate method per type. Each
 * generate method reads and checks its fields with getNotificationLong, getNotificationInt and the
 * map, builds the Intent the notification opens, and picks a notification id. It then goes through
 * the getNotification overloads down to getBuilder, which wraps the intent in a PendingIntent and
 * sets the style. Badge messages become a local broadcast instead while the app is in the
 * foreground. createNotificationChannel registers the channel that every notification here is
 * posted to, and onNewToken forwards refreshed tokens for registration.
 */
package com.elnovik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.text.BidiFormatter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.SessionManager;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Comment;
import com.elnovik.model.LoginIdentity;
import com.elnovik.share.ShareLogic;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.TopCrop;

import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Runs as the app's FirebaseMessagingService, so Firebase calls onMessageReceived for data
 * messages and onNewToken for token refreshes; every other method here is private or static and is
 * reached from those two or from createNotificationChannel.
 */
public class FCMMessagingService extends FirebaseMessagingService {

    /**
     * Log tag shared by every LogUtils call in this service.
     */
    public static final String TAG = "GcmIntentService";

    /**
     * getBuilder sets this id on each notification and createNotificationChannel registers a
     * channel under the same id, so the two must stay equal or notifications on API 26 and later
     * land on a channel that was never created.
     */
    private static final String CHANNEL_ID = "channel_main";

    /**
     * Type codes returned by getNotificationType and switched on in onMessageReceived;
     * TYPE_COMMENT_REPLY, TYPE_COMMENT_VOTES, TYPE_POPULAR_TAG, TYPE_BADGE, both massive-invite
     * codes, TYPE_POST_UPVOTED, TYPE_POLL_OPTION_VOTED, TYPE_POLL_CLOSED and TYPE_POST_COMMENTED
     * are also the ids passed to notify, so a new message of one of those types replaces the one
     * already shown.
     */
    public static final int TYPE_ARTICLE = 0;
    public static final int TYPE_COMMENT_REPLY = 1;
    public static final int TYPE_COMMENT_VOTES = 2;
    public static final int TYPE_POPULAR_TAG = 3;
    public static final int TYPE_BADGE = 4;
    public static final int TYPE_MASSIVEINVITE_FRIEND_INSTALLED = 5;
    public static final int TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED = 6;
    public static final int TYPE_POST_UPVOTED = 7;
    public static final int TYPE_POLL_OPTION_VOTED = 8;
    public static final int TYPE_POLL_CLOSED = 9;
    public static final int TYPE_POST_COMMENTED = 10;
    public static final int TYPE_USER_FOLLOWED_ME = 11;
    public static final int TYPE_FOLLOWED_USER_POSTED = 12;
    public static final int TYPE_QUESTION_ANSWERED = 14;
    public static final int TYPE_ANSWER_SELECTED = 15;

    /**
     * Returned when no rule in getNotificationType matches, which sends the message to the
     * switch's default branch, where it is only logged.
     */
    private static int TYPE_UNKNOWN = -1;


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData().size() > 0) {
            // Copied before the analytics event and the classification because
            // getNotificationType, isBadgeNotification, getEventName and getBuilder all read
            // collapse_key out of this same map.
            if (remoteMessage.getCollapseKey() != null) {
                // FCM hands the message's collapse key apart from its data, where this service reads it
                remoteMessage.getData().put("collapse_key", remoteMessage.getCollapseKey());
            }
            LogUtils.LOGD(TAG, "Message data payload: " + remoteMessage.getData());
            try {
                // Logged for every data message, before the type is known, so messages that are
                // later skipped by a preference check or fall to the unknown type are still
                // counted.
                AnalyticsManager.logOutOfSession("Push notification received",
                        EventParameter.from(
                                "collapse_key",
                                        remoteMessage.getData().get("collapse_key")));
                // The type is decided once here; each generate method may still skip showing
                // anything if its own checks or the user's preferences fail.
                switch (getNotificationType(remoteMessage.getData())) {
                    case TYPE_ARTICLE:
                        generateArticleNotification(remoteMessage);
                        break;
                    case TYPE_COMMENT_REPLY:
                        generateCommentReplyNotification(remoteMessage);
                        break;
                    case TYPE_COMMENT_VOTES:
                        generateCommentVotedNotification(remoteMessage);
                        break;
                    case TYPE_POPULAR_TAG:
                        generateItemTaggedNotification(remoteMessage);
                        break;
                    case TYPE_BADGE:
                        generateBadgeNotification(remoteMessage);
                        break;
                    case TYPE_MASSIVEINVITE_FRIEND_INSTALLED:
                        // One method serves both invite types, and the type is passed along
                        // because it picks the text and is also the notification id.
                        generateMassiveInviteNotification(remoteMessage, TYPE_MASSIVEINVITE_FRIEND_INSTALLED);
                        break;
                    case TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED:
                        generateMassiveInviteNotification(remoteMessage, TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED);
                        break;
                    case TYPE_POST_UPVOTED:
                        generatePostVotedNotification(remoteMessage);
                        break;
                    case TYPE_POLL_OPTION_VOTED:
                        generatePollOptionVotedNotification(remoteMessage);
                        break;
                    case TYPE_POLL_CLOSED:
                        generatePollClosedNotification(remoteMessage);
                        break;
                    case TYPE_POST_COMMENTED:
                        generatePostCommentedNotification(remoteMessage);
                        break;
                    case TYPE_USER_FOLLOWED_ME:
                        generateUserFollowedMeNotification(remoteMessage);
                        break;
                    case TYPE_QUESTION_ANSWERED:
                        generateQuestionAnsweredNotification(remoteMessage);
                        break;
                    case TYPE_FOLLOWED_USER_POSTED:
                        generateFollowedUserPostedNotification(remoteMessage);
                        break;
                    case TYPE_ANSWER_SELECTED:
                        generateAnsweredSelectedNotification(remoteMessage);
                        break;
                    default:
                        // An unrecognised payload only produces this log line; no notification and
                        // no broadcast.
                        LogUtils.LOGI(TAG, "Unknown notification type");
                }


            } catch (Exception e) {
                LogUtils.LOGI(TAG, "Error generating notification");
                e.printStackTrace();
            }
        }
    }

    /**
     * Rules are tried in order and the first match wins, so a payload with a non-empty alert and
     * collapse_key post_vote is classed TYPE_ARTICLE. Field-based rules come first, then exact
     * collapse_key values, then the combined checks that need both extra fields and a collapse
     * key; collapse_key user_followed_me without a displayName therefore ends as TYPE_UNKNOWN.
     */
    private int getNotificationType(final Map<String, String> notificationData) {
        String alert = notificationData.get("alert");
        String personalAlert = notificationData.get("personal_alert");
        // TextUtils.isEmpty treats a missing key and an empty string the same, so alert set to ""
        // does not count as an article.
        if (!TextUtils.isEmpty(alert) || !TextUtils.isEmpty(personalAlert)) {
            return TYPE_ARTICLE;
        } else if (!TextUtils.isEmpty(notificationData.get("comments_alert"))) {
            return TYPE_COMMENT_REPLY;
        } else if (!TextUtils.isEmpty(notificationData.get("comment_voted_alert"))) {
            return TYPE_COMMENT_VOTES;
        } else if (!TextUtils.isEmpty(notificationData.get("item_tagged_alert"))) {
            return TYPE_POPULAR_TAG;
        } else if (isBadgeNotification(notificationData)) {
            return TYPE_BADGE;
        } else if ("invitee_has_installed".equals(notificationData.get("collapse_key"))) {
            return TYPE_MASSIVEINVITE_FRIEND_INSTALLED;
        } else if ("won_invite_challenge".equals(notificationData.get("collapse_key"))) {
            return TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED;
        } else if ("post_vote".equals(notificationData.get("collapse_key"))) {
            return TYPE_POST_UPVOTED;
        } else if ("poll_vote".equals(notificationData.get("collapse_key"))) {
            return TYPE_POLL_OPTION_VOTED;
        } else if ("poll_closed".equals(notificationData.get("collapse_key"))) {
            return TYPE_POLL_CLOSED;
        } else if ("post_commented".equals(notificationData.get("collapse_key"))) {
            return TYPE_POST_COMMENTED;
        } else if (isUserFollowedMeType(notificationData)) {
            return TYPE_USER_FOLLOWED_ME;
        } else if (isFollowedUserPostedType(notificationData)) {
            return TYPE_FOLLOWED_USER_POSTED;
        } else if (isAnswerSelectedType(notificationData)) {
            return TYPE_ANSWER_SELECTED;
        } else if (isQuestionAnsweredType(notificationData)) {
            return TYPE_QUESTION_ANSWERED;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Builds the invite notification that opens MainActivity. It skips when installs_obtained is
     * zero or less, and uses the payload time, or the current time when time is missing, 0 or not
     * a number.
     */
    private void generateMassiveInviteNotification(RemoteMessage remoteMessage, int type) {
        Map<String, String> notificationData = remoteMessage.getData();
        final long time = getNotificationLong("time", notificationData, 0);
        // Copied into a separate variable so the zero fallback can replace it while time keeps the
        // raw payload value.
        long ts = time;
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }
        int numInstallations = getNotificationInt("installs_obtained", notificationData, 0);
        // A missing or unparseable installs_obtained yields the default 0 and is rejected here the
        // same way as an explicit 0 or a negative count.
        if (numInstallations <= 0) {
            LogUtils.LOGI(TAG, "Number of installations has to be positive, skipping notification");
            return;
        }
        String contentText;
        // Only the challenge-completed text is fixed and only it logs an analytics event; the
        // friend-installed text formats the count and the app name, for example 3 installs into
        // the string's two placeholders.
        if (type == TYPE_MASSIVEINVITE_CHALLENGE_COMPLETED) {
            contentText = getString(R.string.notification_massive_invite_complete);
            AnalyticsManager.logOutOfSession("User Won Challenge", EventParameter.from("Installs obtained",numInstallations));
        } else {
            contentText = getString(R.string.notification_massive_invite_friend_installed, numInstallations, getString(R.string.app_name));
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("installs_obtained", numInstallations);
        notificationIntent.putExtra("type", type);
        // Because the target is MainActivity, getNotification adds no parent intent, and the short
        // overload supplies the app name as title plus the default icons.
        Notification notification = getNotification(notificationData, notificationIntent, contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        // Using the type constant as the id keeps at most one notification per invite kind, id 5
        // or 6, and each new message replaces the previous one.
        mNotificationManager.notify(type, notification);
    }

    /**
     * Shows an article notification that opens ItemViewActivity, unless the notificationsEnabled
     * preference, true by default, is off. When imageURL is set it downloads the image and uses a
     * big-picture layout with share and read-later actions.
     */
    private void generateArticleNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        // alert wins when both are present; personal_alert is used only when alert is missing or
        // empty, which getNotificationType guarantees is then non-empty.
        String notificationMessage = remoteMessage.getData().get("alert");
        if (TextUtils.isEmpty(notificationMessage)) {
            notificationMessage = remoteMessage.getData().get("personal_alert");
        }
        LogUtils.LOGI(TAG, "Received Notification Message : " + notificationMessage);
        final long time = getNotificationLong("time", notificationData, 0);
        long ts = time;
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }

        // Both ids default to 0 when missing or not numeric; itemID then also becomes the
        // notification id and, through the payload, the PendingIntent request code in getBuilder.
        final long summaryID = getNotificationLong("summary_id", notificationData, 0);
        final long itemID = getNotificationLong("item_id", notificationData, 0);
        final String imageURL = notificationData.get("imageURL");
        LogUtils.LOGI(TAG, "at " + ts + " summaryID = " + summaryID + " itemID = " + itemID);
        Intent notificationIntent = new Intent(this, ItemViewActivity.class);
        notificationIntent.putExtra("NOTIFICATION", notificationMessage);
        notificationIntent.putExtra("summaryID", summaryID);
        notificationIntent.putExtra("itemID", itemID);
        notificationIntent.putExtra("from_notification", true);
        // The item id is passed both as a one-element array and as a single value under two keys,
        // so the opened screen gets the same id from either extra.
        notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
        notificationIntent.putExtra("bundle_rel_item_id", itemID);
        // Starts true only for a non-empty imageURL and is turned back off below if the download
        // fails, which switches getBuilder to the big-text layout without the extra actions.
        boolean isBigImageStyleNotif = !TextUtils.isEmpty(imageURL);
        // The logo is used as the large icon whether or not a picture is shown.
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
        Bitmap imageBitmap = null;
        if (isBigImageStyleNotif) {
            String contentURLToHit = ImageLoader.getImageUrl(imageURL);
            try {
                // Glide's get() blocks until the image is decoded; this works here because
                // FirebaseMessagingService calls onMessageReceived off the main thread. The image
                // is loaded at its original size and passed through TopCrop first.
                imageBitmap = Glide.with(getApplicationContext())
                        .load(contentURLToHit)
                        .asBitmap()
                        .transform(new TopCrop(this))
                        .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
                isBigImageStyleNotif = false;
            }
        }
        // Calls the full overload directly so the downloaded bitmap and the big-picture flag reach
        // getBuilder.
        Notification notification = getNotification(notificationData, notificationIntent, getString(R.string.app_name), notificationMessage, ts, R.drawable.ic_notification_small, iconBitmap, imageBitmap, isBigImageStyleNotif);
        NotificationManager mNotificationManager = getNotificationManager();
        // The item id narrowed to int is the notification id, so a new article for the same item
        // replaces the old one; narrowing keeps the low 32 bits, so 4294967297 becomes 1, and a
        // missing item_id makes every such article share id 0.
        mNotificationManager.notify((int) itemID, notification);
    }

    /**
     * Shows a reply-to-comment notification, gated by its own comments_reply_not preference
     * instead of notificationsEnabled. It needs both the comments_alert text and the author names,
     * and it opens a screen chosen by comment_type.
     */
    private void generateCommentReplyNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("comments_reply_not", true)) {
            return;
        }
        final long itemID = getNotificationLong("item_id", notificationData, 0);
        final long commentID = getNotificationLong("comment_id", notificationData, 0);
        final long inReplyToID = getNotificationLong("in_reply_to", notificationData, 0);
        final String commentType = notificationData.get("comment_type");
        final String aggregatedAuthorNames = notificationData.get("author");
        final String notificationMessage = notificationData.get("comments_alert");

        // Either field missing or empty skips the notification, since both are placeholders in the
        // content string built below.
        if (TextUtils.isEmpty(notificationMessage) || TextUtils.isEmpty(aggregatedAuthorNames)) {
            LogUtils.LOGW(TAG, "Cant display comment reply notification");
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }
        Intent notificationIntent;
        // post and poll open SoapboxItemActivity with the matching SoapboxEntry type, question and
        // answer open CommentsListActivity with the matching Comment type, and any other value,
        // including a missing comment_type, opens ItemViewActivity.
        if ("post".equals(commentType) || "poll".equals(commentType)) {
            notificationIntent = new Intent(this, SoapboxItemActivity.class);
            notificationIntent.putExtra("bundle_sp_entry_type", "post".equals(commentType) ? SoapboxEntry.TYPE_POST : SoapboxEntry.TYPE_POLL);
            notificationIntent.putExtra("itemID", itemID);
        } else if ("question".equals(commentType) || "answer".equals(commentType)) {
            notificationIntent = new Intent(this, CommentsListActivity.class);
            notificationIntent.putExtra("bundle_comment_type", "question".equals(commentType) ? Comment.TYPE_SOAPBOX_QUESTION : Comment.TYPE_SOAPBOX_ANSWER);
            notificationIntent.putExtra("itemID", itemID);
            // Despite its name, this value comes from the question_id field and is sent as
            // parent_id.
            final long answerID = getNotificationLong("question_id", notificationData, 0);
            notificationIntent.putExtra("parent_id", answerID);
        }
        //default
        else {
            notificationIntent = new Intent(this, ItemViewActivity.class);
            notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
            notificationIntent.putExtra("bundle_rel_item_id", itemID);
        }
        // Extras shared by all three targets are added after the branch; itemID is written again
        // with the same value, so it is present whichever branch ran.
        notificationIntent.putExtra("itemID", itemID);
        notificationIntent.putExtra("bundle_in_reply_to_id", inReplyToID);
        notificationIntent.putExtra("bundle_comment_id", commentID);
        notificationIntent.putExtra("bundle_scroll_comments", true);
        notificationIntent.putExtra("bundle_ug_type", "GOT-REPLIES-ON-COMMENT");
        notificationIntent.putExtra("bundle_time", ts);
        // The author names and the alert text fill the two placeholders of
        // comment_reply_notification.
        String contentText = getResources().getString(R.string.comment_reply_notification, aggregatedAuthorNames, notificationMessage);
        Notification notification = getNotification(notificationData, notificationIntent,
                contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        // The fixed id 1 means only the latest reply notification is visible; each new reply
        // replaces the previous one.
        mNotificationManager.notify(TYPE_COMMENT_REPLY, notification);
    }

    /**
     * True only when collapse_key is exactly one of the three badge values; getEventName depends
     * on this having limited the key to those three.
     */
    private boolean isBadgeNotification(final Map<String, String> notificationData) {
        final String notificationType = notificationData.get("collapse_key");
        return !TextUtils.isEmpty(notificationType) &&
                ("badge_obtained".equals(notificationType) || "badge_got_dusty".equals(notificationType)
                        || "badge_got_clean".equals(notificationType));
    }

    /**
     * Sends badge news either as a local broadcast, when the app is in the foreground, or as a
     * system notification. It is skipped when user profiles are unsupported, when user_badge_type
     * is empty, or when user_badge_level is outside 1 to 3, so a missing level (default 0) or a
     * level of 4 is dropped.
     */
    private void generateBadgeNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!UserProfileManager.isSupported()) {
            LogUtils.LOGI(TAG, "User profile not supported, skipping notification");
            return;
        }
        String badgeType = notificationData.get("user_badge_type");
        int badgeLevel = getNotificationInt("user_badge_level", notificationData, 0);
        if (TextUtils.isEmpty(badgeType) || badgeLevel < 1 || badgeLevel > 3) {
            LogUtils.LOGI(TAG, "Could not generate badge won notification");
            return;
        }
        // Resolved before the foreground check because both the broadcast action and the
        // notification's text and target depend on it.
        final String broadcastEventName = getEventName(notificationData);
        // In the foreground nothing is posted to the notification shade; only receivers registered
        // with LocalBroadcastManager for this event name get the badge type and level.
        if (SessionManager.isAppOnForeground()) {
            Intent intent = new Intent(broadcastEventName);
            intent.putExtra("badgeType", badgeType);
            intent.putExtra("badgeLevel", badgeLevel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            showBadgeNotification(notificationData, broadcastEventName, badgeType, badgeLevel);
        }
    }

    /**
     * Picks the tap target in steps: MainActivity by default, UserProfileActivity with the current
     * user's identity when logged in, and WonBadgeActivity for a won badge whatever the login
     * state. Dusty and cleaned badges keep the earlier choice.
     */
    private void showBadgeNotification(final Map<String, String> notificationData, final String broadcastEventName, String badgeType, int badgeLevel) {
        NotificationManager mNotificationManager = getNotificationManager();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        if (CommentsManager.isLoggedIn()) {
            notificationIntent = new Intent(this, UserProfileActivity.class);
            notificationIntent.putExtra("bundle_display_name", CommentsManager.getCurrentDisplayName());
            notificationIntent.putExtra("bundle_username", CommentsManager.getUserName());
            notificationIntent.putExtra("bundle_network_name", CommentsManager.getNetworkName());
            notificationIntent.putExtra("bundle_server_key", CommentsManager.getServerKey());
        }
        String contentText;
        String title;
        if (broadcastEventName.equals("EVENT_WON_BADGE")) {
            notificationIntent = new Intent(this, WonBadgeActivity.class);
            notificationIntent.putExtra("badgeType", badgeType);
            notificationIntent.putExtra("badgeLevel", badgeLevel);
            title = getString(R.string.congratulations);
            // Level 1 counts as a new badge; levels 2 and 3 are described as an upgrade.
            contentText = badgeLevel == 1 ? getString(R.string.notification_new_badge) : getString(R.string.notification_badge_upgrade);
        } else if (broadcastEventName.equals("EVENT_DUSTY_BADGE")) {
            title = getString(R.string.notification_badge_dusty_title);
            contentText = getString(R.string.notification_badge_dusty_desc);
        } else {
            //EVENT_CLEAN_AGAIN_BADGE
            title = getString(R.string.notification_badge_cleaned);
            // A cleaned badge has only a title; the empty text also becomes the ticker suffix and
            // the big text in getBuilder.
            contentText = "";
        }
        // Uses the current time rather than any time field from the payload, with the empty badge
        // image as the large icon.
        Notification notification = getNotification(notificationData, notificationIntent,
                title, contentText, System.currentTimeMillis(), R.drawable.ic_notification_small,
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_empty_badge));
        // Fixed id 4, so each badge notification replaces the previous one regardless of badge
        // type or level.
        mNotificationManager.notify(TYPE_BADGE, notification);
    }

    /**
     * Maps the badge collapse key to the broadcast action; every value other than the first two,
     * which after isBadgeNotification can only be badge_got_clean, gives EVENT_CLEAN_AGAIN_BADGE.
     */
    private String getEventName(final Map<String, String> notificationData) {
        final String badgeNotificationType = notificationData.get("collapse_key");
        if ("badge_obtained".equals(badgeNotificationType)) {
            return "EVENT_WON_BADGE";
        } else if ("badge_got_dusty".equals(badgeNotificationType)) {
            return "EVENT_DUSTY_BADGE";
        }
        return "EVENT_CLEAN_AGAIN_BADGE";
    }

    /**
     * Shows a fixed item-tagged message that opens ItemViewActivity for item_id, gated by
     * notificationsEnabled and posted under id 3, so each new one replaces the last.
     */
    private void generateItemTaggedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        String message = remoteMessage.getData().get("item_tagged_alert");
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }
        long itemID = getNotificationLong("item_id", notificationData, 0);
        int upvotes = getNotificationInt("upvotes", notificationData, 0);
        String tagName = notificationData.get("tag");
        Intent notificationIntent = new Intent(this, ItemViewActivity.class);
        notificationIntent.putExtra("itemID", itemID);
        notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
        notificationIntent.putExtra("bundle_rel_item_id", itemID);
        notificationIntent.putExtra("bundle_ug_type", "TAGGED-AN-ITEM");
        // The resolved timestamp travels with the intent as bundle_time as well as being the
        // notification's when.
        notificationIntent.putExtra("bundle_time", ts);
        String contentText = getResources().getString(R.string.item_tagged_notification);
        Notification notification = getNotification(notificationData, notificationIntent, contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        mNotificationManager.notify(TYPE_POPULAR_TAG, notification);
    }

    /**
     * Shows the votes-on-comment notification, gated by notificationsEnabled and requiring a
     * non-empty comment_voted_alert. It opens the same three kinds of screen as the reply
     * notification, chosen by comment_type.
     */
    private void generateCommentVotedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        String commentAlert = notificationData.get("comment_voted_alert");
        if (TextUtils.isEmpty(commentAlert)) {
            LogUtils.LOGW(TAG, "Cant display comment votes notification");
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }
        String aggregagedAuthorNames = notificationData.get("author");
        long itemID = getNotificationLong("item_id", notificationData, 0);
        long commentID = getNotificationLong("comment_id", notificationData, 0);
        // Defaults to 0 when upvotes is missing or not an integer, and that 0 is what appears in
        // the text.
        int upvotes = getNotificationInt("upvotes", notificationData, 0);
        final String commentType = notificationData.get("comment_type");
        Intent notificationIntent;
        if ("post".equals(commentType) || "poll".equals(commentType)) {
            int spType = "post".equals(commentType) ? SoapboxEntry.TYPE_POST : SoapboxEntry.TYPE_POLL;
            notificationIntent = new Intent(this, SoapboxItemActivity.class);
            notificationIntent.putExtra("bundle_sp_entry_type", spType);
            notificationIntent.putExtra("itemID", itemID);
        } else if ("question".equals(commentType) || "answer".equals(commentType)) {
            notificationIntent = new Intent(this, CommentsListActivity.class);
            notificationIntent.putExtra("bundle_comment_type", "question".equals(commentType) ? Comment.TYPE_SOAPBOX_QUESTION : Comment.TYPE_SOAPBOX_ANSWER);
            notificationIntent.putExtra("itemID", itemID);
            // Read from question_id like the reply notification and sent as parent_id for question
            // and answer comments.
            final long answerID = getNotificationLong("question_id", notificationData, 0);
            notificationIntent.putExtra("parent_id", answerID);
        }
        //default
        else {
            notificationIntent = new Intent(this, ItemViewActivity.class);
            notificationIntent.putExtra("bundle_key_id", new long[]{itemID});
            notificationIntent.putExtra("bundle_rel_item_id", itemID);
        }
        notificationIntent.putExtra("itemID", itemID);
        notificationIntent.putExtra("bundle_comment_id", commentID);
        notificationIntent.putExtra("bundle_ug_type", "GOT-VOTES-ON-COMMENT");
        notificationIntent.putExtra("bundle_time", ts);
        // The upvote count and the alert text fill the string's two placeholders; for example 5
        // and the alert text give the count first, then the alert.
        String contentText = getResources().getString(R.string.upvotes_notification, upvotes, commentAlert);
        // unicodeWrap marks the text's own direction so a right-to-left alert mixed with
        // left-to-right text is laid out correctly inside the notification.
        contentText = BidiFormatter.getInstance().unicodeWrap(contentText);
        Notification notification = getNotification(notificationData, notificationIntent, contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        mNotificationManager.notify(TYPE_COMMENT_VOTES, notification);
    }

    /**
     * Shows the post-upvoted notification opening SoapboxItemActivity as a post. The title comes
     * from the post_vote field, whose key matches the collapse key that selected this type, and
     * post_id defaults to -1 so that a missing or unparseable id can be detected and skipped.
     */
    private void generatePostVotedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        final String postTitle = notificationData.get("post_vote");
        final long postID = getNotificationLong("post_id", notificationData, -1);
        // The parsed int is widened to long before formatting; a missing count shows as 0.
        long upvotes = getNotificationInt("upvotes", notificationData, 0);
        if (TextUtils.isEmpty(postTitle) || postID == -1) {
            LogUtils.LOGW(TAG, "Cant display post vote notification");
            return;
        }

        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }

        final int spType = SoapboxEntry.TYPE_POST;
        // The SoapboxPost only carries the id and title into the intent extras below and is not
        // used otherwise.
        SoapboxPost spItem = new SoapboxPost();
        spItem.postID = postID;
        spItem.title = postTitle;

        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("itemID", spItem.postID);
        notificationIntent.putExtra("title", spItem.title);
        notificationIntent.putExtra("bundle_sp_entry_type", spType);
        String contentText = getResources().getString(R.string.notification_post_upvotes, upvotes);
        contentText= BidiFormatter.getInstance().unicodeWrap(contentText);
        Notification notification = getNotification(notificationData, notificationIntent, contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        // Fixed id 7, so repeated vote notifications replace one another even across different
        // posts.
        mNotificationManager.notify(TYPE_POST_UPVOTED, notification);
    }

    /**
     * Same flow as the post-vote notification but for polls: poll_id defaults to -1 to detect a
     * bad id, the title comes from poll_vote, and total_votes fills the text.
     */
    private void generatePollOptionVotedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        final long pollID = getNotificationLong("poll_id", notificationData, -1);
        long totalVotes = getNotificationInt("total_votes", notificationData, 0);
        final String pollTitle = notificationData.get("poll_vote");
        if (TextUtils.isEmpty(pollTitle) || pollID == -1) {
            LogUtils.LOGW(TAG, "Cant display poll option vote notification");
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }

        SoapboxPoll spItem = new SoapboxPoll();
        spItem.pollID = pollID;
        spItem.title = pollTitle;
        final int spType = SoapboxEntry.TYPE_POLL;

        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("itemID", spItem.pollID);
        notificationIntent.putExtra("title", spItem.title);
        notificationIntent.putExtra("bundle_sp_entry_type", spType);
        String contentText = getResources().getString(R.string.notification_poll_votes, totalVotes);
        contentText= BidiFormatter.getInstance().unicodeWrap(contentText);
        Notification notification = getNotification(notificationData, notificationIntent, contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        // Fixed id 8, shared by all poll-vote messages.
        mNotificationManager.notify(TYPE_POLL_OPTION_VOTED, notification);
    }

    /**
     * Poll-closed variant: the same checks with the title taken from poll_closed, and a fixed text
     * that shows no count even though total_votes is read.
     */
    private void generatePollClosedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        final long pollID = getNotificationLong("poll_id", notificationData, -1);
        long totalVotes = getNotificationInt("total_votes", notificationData, 0);
        final String pollTitle = notificationData.get("poll_closed");
        if (TextUtils.isEmpty(pollTitle) || pollID == -1) {
            LogUtils.LOGW(TAG, "Cant display poll closed notification");
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }

        SoapboxPoll spItem = new SoapboxPoll();
        spItem.pollID = pollID;
        spItem.title = pollTitle;
        final int spType = SoapboxEntry.TYPE_POLL;

        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("itemID", spItem.pollID);
        notificationIntent.putExtra("title", spItem.title);
        notificationIntent.putExtra("bundle_sp_entry_type", spType);
        String contentText = getResources().getString(R.string.notification_poll_closed);
        contentText= BidiFormatter.getInstance().unicodeWrap(contentText);
        Notification notification = getNotification(notificationData, notificationIntent, contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        // Fixed id 9, separate from the poll-vote id, so a closed-poll notice does not replace a
        // vote notice.
        mNotificationManager.notify(TYPE_POLL_CLOSED, notification);
    }

    /**
     * Post-commented variant: requires the post_commented title and a valid post_id, and puts
     * comment_count, defaulting to 0, into the text.
     */
    private void generatePostCommentedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (!SharedPreference.readBoolean("notificationsEnabled", true)) {
            return;
        }
        final long postID = getNotificationLong("post_id", notificationData, -1);
        long upvotes = getNotificationInt("upvotes", notificationData, 0);
        int commentCount = getNotificationInt("comment_count", notificationData, 0);
        final String postTitle = notificationData.get("post_commented");
        if (TextUtils.isEmpty(postTitle) || postID == -1) {
            LogUtils.LOGW(TAG, "Cant display post commented notification");
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }

        final int spType = SoapboxEntry.TYPE_POST;
        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        notificationIntent.putExtra("bundle_sp_entry_type", spType);
        notificationIntent.putExtra("itemID", postID);
        notificationIntent.putExtra("title", postTitle);
        String contentText = getResources().getString(R.string.notification_post_commented, commentCount);
        contentText= BidiFormatter.getInstance().unicodeWrap(contentText);
        Notification notification = getNotification(notificationData, notificationIntent, contentText, ts);
        NotificationManager mNotificationManager = getNotificationManager();
        // Fixed id 10, so only the latest post-comment notification is shown.
        mNotificationManager.notify(TYPE_POST_COMMENTED, notification);
    }

    /**
     * Shortest overload: app name as title, the standard small icon and the logo as large icon,
     * with no big picture.
     */
    private Notification getNotification(Map<String, String> notificationData, Intent notificationIntent, String contentText, long ts) {
        return getNotification(notificationData, notificationIntent, getString(R.string.app_name),
                contentText, ts, R.drawable.ic_notification_small,
                BitmapFactory.decodeResource(getResources(), R.drawable.logo));
    }

    /**
     * Lets callers set the title and icons but always turns the big-picture layout off by passing
     * a null image and false.
     */
    private Notification getNotification(final Map<String, String> notificationData, final Intent notificationIntent, final String title, final String contentText,
                                         final long ts, int smallIcon, final Bitmap iconBitmap) {
        return getNotification(notificationData, notificationIntent, title, contentText, ts, smallIcon, iconBitmap, null, false);
    }

    /**
     * Final overload that every generate method reaches. It adds a parent intent when needed,
     * builds through getBuilder, then sets auto-cancel and, if notificationsVibrateEnabled is on
     * (default true), default vibration.
     */
    private Notification getNotification(final Map<String, String> notificationData, final Intent notificationIntent, final String title, final String contentText,
                                         final long ts, int smallIcon, final Bitmap iconBitmap, final Bitmap imageBitmap, final boolean isBigImageStyleNotif) {
        Intent parentIntent = null;
        // Every intent here is built with an explicit class, so getComponent is set; when the
        // target is not MainActivity, MainActivity is placed below it so that backing out of the
        // opened screen lands on the main screen.
        if (!notificationIntent.getComponent().toShortString().contains(MainActivity.class.getCanonicalName())) {
            parentIntent = new Intent(this, MainActivity.class);
            // CLEAR_TOP removes any screens above an existing MainActivity when the stack is
            // started.
            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        Notification notification = getBuilder(notificationData, notificationIntent, title, contentText, ts, smallIcon, iconBitmap, imageBitmap, parentIntent, isBigImageStyleNotif).build();
        // Auto-cancel is already set on the builder; setting the flag again on the built
        // Notification has the same effect and keeps the rule in one place for all callers.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        if (SharedPreference.readBoolean("notificationsVibrateEnabled", true)) {
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        return notification;
    }

    /**
     * Changes the caller's notificationIntent in place by adding an action, from_notification and
     * the collapse key, then stacks it behind the optional parent intent in one PendingIntent.
     */
    private NotificationCompat.Builder getBuilder(Map<String, String> notificationData, Intent notificationIntent, String title, String contentText, long ts, int smallIcon, Bitmap iconBitmap, Bitmap imageBitmap, Intent parentIntent, boolean isBigImageStyleNotif) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        notificationIntent.setAction("com.elnovik.notification");
        notificationIntent.putExtra("from_notification", true);
        // Uses the map helper below, so a missing collapse key is sent as an empty string rather
        // than null.
        notificationIntent.putExtra("collapse_key", getString(notificationData, "collapse_key", ""));
        // Read from the payload, not from the intent, so messages without item_id, such as post,
        // poll and follower notifications, get 0 here.
        final long itemId = parseLong(notificationData.get("item_id"), 0);

        // getActivities starts the array in order, so the parent comes first and the target ends
        // up on top of the back stack.
        Intent[] intents = parentIntent != null ?
                new Intent[]{parentIntent, notificationIntent} : new Intent[]{notificationIntent};
        // A non-zero item id becomes the request code, so notifications for different items keep
        // separate PendingIntents. Otherwise the hash of the intent's URI form is used, so two
        // notifications with different extras, such as two posts with different itemID extras, do
        // not share one PendingIntent.
        final int requestCode = itemId != 0 ? (int) itemId : notificationIntent.toUri(0).hashCode();
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the new extras instead
        // of keeping stale ones from an earlier message.
        PendingIntent pIntent = PendingIntent.getActivities(this, requestCode, intents, PendingIntent.FLAG_UPDATE_CURRENT);

        // The ticker prefixes the content with the app name on its own line; the channel id takes
        // effect only on API 26 and later.
        builder.setContentTitle(title)
                .setContentText(contentText)
                .setSmallIcon(smallIcon)
                .setLargeIcon(iconBitmap)
                .setChannelId(CHANNEL_ID)
                .setTicker(getResources().getString(R.string.app_name) + "\n" + contentText)
                .setContentIntent(pIntent)
                .setWhen(ts)
                .setAutoCancel(true);
        // Only the article path passes a bitmap with the flag set, so only articles with a
        // successfully loaded image get the picture layout and the two actions below.
        if (isBigImageStyleNotif && imageBitmap != null) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                    .bigPicture(imageBitmap)
                    .bigLargeIcon(iconBitmap)
                    .setBigContentTitle(title)
                    .setSummaryText(contentText);
            builder.setStyle(style);

            //share icon
            String url = notificationData.get("uri");
            // The share action is added only when the payload has a uri; the read-later action
            // below is added either way and passes the uri even when it is null.
            if (!TextUtils.isEmpty(url)) {
                EventParameter.from("Shared from", "Notification");
                EventParameter.from("Item type", "Article");
                EventParameter.from("Social Network", "By Share List(Uncertain)");

                // The share PendingIntent uses the item id as its request code, distinct from the
                // content intent because activity and service PendingIntents are kept apart below.
                PendingIntent shareIntent = PendingIntent.getActivity(this, (int) itemId, new ShareLogic( this, url, contentText, itemId).getShareItemIntent(true), PendingIntent.FLAG_UPDATE_CURRENT);
                builder.addAction(R.drawable.ic_share, getString(R.string.action_share), shareIntent);
            }

            /**
             * Saved for later icon
             */
            final String notificationImageURL = getString(notificationData, "imageURL", "");
            // SaveReadLaterService receives what it needs to store the article: the text as title,
            // the uri, item id, image URL (empty string when absent) and the timestamp.
            final Intent readLaterIntent = new Intent(this, SaveReadLaterService.class);
            readLaterIntent.putExtra("title", contentText);
            readLaterIntent.putExtra("uri", url);
            readLaterIntent.putExtra("itemID", itemId);
            readLaterIntent.putExtra("imageURL", notificationImageURL);
            readLaterIntent.putExtra("when", ts);
            // A service PendingIntent keyed on the item id, so each article's read-later action
            // carries its own extras.
            final PendingIntent pendingDeleteIntent = PendingIntent.getService(this, (int) itemId, readLaterIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_read_later_notification, getString(R.string.action_read_later),
                    pendingDeleteIntent);
        }
        else {
            // Without a picture, BigTextStyle lets long content expand instead of being cut to one
            // line.
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.bigText(contentText);
            builder.setStyle(style);
        }
        return builder;
    }

    /**
     * Differs from Context.getString: an absent key gives defaultValue, but a present empty string
     * is returned unchanged.
     */
    private String getString(Map<String, String> notificationData, String key, String defaultValue) {
        String value = notificationData.get(key);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Shows a new-follower notification that opens the logged-in user's followers list. It is
     * skipped for foreign-language locales, for payloads lacking network, user or display name,
     * and when no user is logged in; the follower's avatar is the large icon.
     */
    private void generateUserFollowedMeNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }
        final String networkName = notificationData.get("networkName");
        final String userName = notificationData.get("userName");
        final String displayName = notificationData.get("displayName");

        if (CommonUtilities.isAnyEmpty(networkName, userName, displayName)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_USER_FOLLOWED_ME);
            return;
        }
        if (!CommentsManager.isLoggedIn()) {
            LogUtils.LOGIP(TAG, "User not logged in skipping notification of type %d", TYPE_USER_FOLLOWED_ME);
            return;
        }
        // The logged-in identity, not the follower's, is passed as bundle_id, so the opened list
        // belongs to the current user.
        LoginIdentity loggedInId = CommentsManager.getCurrentUserIdentity();
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }
        String contentTitle = getString(R.string.notification_user_followed_me_title);
        String contentText = getString(R.string.notification_user_followed_me, displayName);
        Intent notificationIntent = new Intent(this, FollowersFollowingActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_USER_FOLLOWED_ME);
        notificationIntent.putExtra("bundle_isfollowing", false);
        notificationIntent.putExtra("bundle_id", loggedInId);
        // Blocks on a network image load before the notification is built, falling back to the
        // empty avatar on failure.
        Bitmap iconBitmap = getUserAvatarBitmap(new LoginIdentity(userName, networkName, displayName));
        // The follower's userName hash is the id, so a second follow message from the same user
        // replaces the first while different followers stack.
        int notifId = userName.hashCode();
        Notification notification = getNotification(notificationData, notificationIntent, contentTitle,
                contentText, ts, R.drawable.ic_notification_small, iconBitmap);
        getNotificationManager().notify(notifId, notification);
    }

    /**
     * Wraps the identity in a Comment so Glide can take it as the load model, then waits for a 256
     * by 256 center-cropped bitmap. The bundled empty avatar is decoded first and returned
     * unchanged when any exception occurs.
     */
    private Bitmap getUserAvatarBitmap(LoginIdentity loginIdentity) {
        Comment comment = new Comment();
        comment.setAuthorNetwork(loginIdentity.networkName);
        comment.setAuthorNetworkID(loginIdentity.userName);
        comment.setDisplayName(loginIdentity.displayName);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.empty_avatar);
        try {
            bitmap = Glide.with(this)
                    .load(comment)
                    .asBitmap()
                    .centerCrop()
                    .into(256, 256).get();
        } catch (Exception e) {
            LogUtils.LOGI(TAG, "Error fetching follower avatar");
        }
        return bitmap;
    }

    /**
     * Shows that a followed user posted a poll, question or post. It requires mailbox and the four
     * identity and type fields, a numeric item_id and a known comment_type. Questions open
     * SoapboxQuestionActivity and the others open SoapboxItemActivity.
     */
    private void generateFollowedUserPostedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }
        final String networkName = notificationData.get("networkName");
        final String userName = notificationData.get("userName");
        final String displayName = notificationData.get("displayName");
        final String postType = notificationData.get("comment_type");

        final String mailbox = notificationData.get("mailbox");
        // mailbox is not checked by isFollowedUserPostedType, so a payload can be classed as this
        // type and still be skipped here.
        if (CommonUtilities.isAnyEmpty(mailbox, networkName, userName, displayName, postType)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_FOLLOWED_USER_POSTED);
            return;
        }

        // -1 stands for a missing or non-numeric item_id; classification only checked that the key
        // exists.
        final long itemID = getNotificationLong("item_id", notificationData, -1);
        if (itemID == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox entry id");
            return;
        }
        // Maps the raw type word to a SoapboxEntry type; any other word, for example "answer",
        // leaves -1 and skips the notification.
        int spType = -1;
        if ("poll".equals(postType)) {
            spType = SoapboxEntry.TYPE_POLL;
        } else if ("question".equals(postType)) {
            spType = SoapboxEntry.TYPE_QUESTION;
        } else if ("post".equals(postType)) {
            spType = SoapboxEntry.TYPE_POST;
        }
        if (spType == -1) {
            LogUtils.LOGIP(TAG, "Unknown soapbox entry type for notification type %d", TYPE_FOLLOWED_USER_POSTED);
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }
        String contentTitle = getString(R.string.notification_followed_user_posted_title, mailbox);
        // The raw comment_type word such as "poll" is inserted into the text as it came in the
        // payload.
        String contentText = getString(R.string.notification_followed_user_posted, displayName, postType);
        Intent notificationIntent = new Intent(this, SoapboxItemActivity.class);
        if (spType == SoapboxEntry.TYPE_QUESTION) {
            notificationIntent = new Intent(this, SoapboxQuestionActivity.class);
        }
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_FOLLOWED_USER_POSTED);
        notificationIntent.putExtra("bundle_sp_entry_type", spType);
        notificationIntent.putExtra("itemID", itemID);
        Bitmap iconBitmap = getUserAvatarBitmap(new LoginIdentity(userName, networkName, displayName));
        // Long's hashCode folds the high and low 32 bits with XOR, so item 5 gives id 5, and a
        // repeat for the same entry replaces its notification.
        int notifId = Long.valueOf(itemID).hashCode();
        Notification notification = getNotification(notificationData, notificationIntent, contentTitle,
                contentText, ts, R.drawable.ic_notification_small, iconBitmap);
        getNotificationManager().notify(notifId, notification);
    }

    /**
     * Shows that a question got an answer, opening SoapboxQuestionActivity for question_id. It
     * needs question_answered and mailbox, is skipped for foreign-language locales, and has no
     * large icon.
     */
    private void generateQuestionAnsweredNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }
        final String questionTitle = notificationData.get("question_answered");
        final String mailbox = notificationData.get("mailbox");

        if (CommonUtilities.isAnyEmpty(questionTitle, mailbox)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_QUESTION_ANSWERED);
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }

        // A non-numeric question_id parses to -1 and is skipped, even though classification only
        // required it to be non-empty.
        final long soapboxEntryId = getNotificationLong("question_id", notificationData, -1);
        if (soapboxEntryId == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox question id");
            return;
        }
        final int spType = SoapboxEntry.TYPE_QUESTION;
        String contentTitle = getString(R.string.notification_question_answered_title, mailbox);
        String contentText = getString(R.string.notification_question_answered_content, questionTitle);
        Intent notificationIntent = new Intent(this, SoapboxQuestionActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_QUESTION_ANSWERED);
        notificationIntent.putExtra("bundle_sp_entry_type", spType);
        notificationIntent.putExtra("itemID", soapboxEntryId);
        // The id is the hash of a string like "42_14"; the type suffix keeps it apart from the
        // answer-selected id "42_15" for the same question.
        int notifId = String.valueOf(soapboxEntryId).concat("_").concat(String.valueOf(TYPE_QUESTION_ANSWERED)).hashCode();
        Notification notification = getNotification(notificationData, notificationIntent, contentTitle,
                contentText, ts, R.drawable.ic_notification_small, null);
        getNotificationManager().notify(notifId, notification);
    }

    /**
     * Answer-selected counterpart of the question-answered flow. Here only the answer text is
     * checked, but a message routed by onMessageReceived has already passed isAnswerSelectedType,
     * which required a non-empty mailbox and question_id.
     */
    private void generateAnsweredSelectedNotification(RemoteMessage remoteMessage) {
        final Map<String, String> notificationData = remoteMessage.getData();
        if (LocaleManager.getInstance().isForeignLanguage()) {
            LogUtils.LOGIP(TAG, "Not supported for current language", 15);
            return;
        }
        final String answerTitle = notificationData.get("answer_selected");
        final String mailbox = notificationData.get("mailbox");

        if (CommonUtilities.isAnyEmpty(answerTitle)) {
            LogUtils.LOGIP(TAG, "Invalid notification payload for type %d, skipping notification", TYPE_ANSWER_SELECTED);
            return;
        }
        long ts = getNotificationLong("time", notificationData, 0);
        if (ts == 0) {
            ts = System.currentTimeMillis();
        }

        final long soapboxEntryId = getNotificationLong("question_id", notificationData, -1);
        if (soapboxEntryId == -1) {
            LogUtils.LOGIP(TAG, "Invalid soapbox question id");
            return;
        }
        final int spType = SoapboxEntry.TYPE_QUESTION;
        String contentTitle = getString(R.string.notification_answer_selected_title, mailbox);
        String contentText = getString(R.string.notification_answer_selected_content, answerTitle);
        Intent notificationIntent = new Intent(this, SoapboxQuestionActivity.class);
        notificationIntent.putExtra("from_notification", true);
        notificationIntent.putExtra("notification_type", TYPE_ANSWER_SELECTED);
        notificationIntent.putExtra("bundle_sp_entry_type", spType);
        notificationIntent.putExtra("itemID", soapboxEntryId);
        // Same scheme as the question-answered id, with suffix 15, so each question has at most
        // one answer-selected notification.
        int notifId = String.valueOf(soapboxEntryId).concat("_").concat(String.valueOf(TYPE_ANSWER_SELECTED)).hashCode();
        Notification notification = getNotification(notificationData, notificationIntent, contentTitle,
                contentText, ts, R.drawable.ic_notification_small, null);
        getNotificationManager().notify(notifId, notification);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Returns defaultValue for a missing key or any text Integer.parseInt rejects, so "12" gives
     * 12, while "", "12.5" and "3000000000" give the default.
     */
    private static int getNotificationInt(String key, Map<String, String> notificationData, int defaultValue) {
        int service = defaultValue;
        String artName = notificationData.get(key);
        if (artName != null) {
            try {
                service = Integer.parseInt(artName);
            } catch (NumberFormatException ignored) {
            }
        }
        return service;
    }

    /**
     * Thin wrapper so callers can pass a key instead of the raw string.
     */
    private static long getNotificationLong(String key, Map<String, String> notificationData, long defaultValue) {
        return parseLong(notificationData.get(key), defaultValue);
    }

    /**
     * Same rule for longs: null or unparseable text returns defaultValue; callers use 0 or -1 as
     * the default depending on whether 0 must be told apart from a missing id.
     */
    private static long parseLong(String value, long defaultValue) {
        long artId = defaultValue;
        if (value != null) {
            try {
                artId = Long.parseLong(value);
            } catch (NumberFormatException ignored) {
            }
        }
        return artId;
    }

    /**
     * Requires all three identity fields non-empty and collapse_key user_followed_me, matching
     * what generateUserFollowedMeNotification checks again.
     */
    private boolean isUserFollowedMeType(Map<String, String> notificationData) {
        return !TextUtils.isEmpty(notificationData.get("networkName"))
                && !TextUtils.isEmpty(notificationData.get("userName"))
                && !TextUtils.isEmpty(notificationData.get("displayName"))
                && ("user_followed_me".equals(notificationData.get("collapse_key")));
    }

    /**
     * item_id only needs to be present here; its value is validated by the generate method, which
     * skips non-numeric ids.
     */
    private boolean isFollowedUserPostedType(Map<String, String> notificationData) {
        return !TextUtils.isEmpty(notificationData.get("networkName"))
                && !TextUtils.isEmpty(notificationData.get("userName"))
                && !TextUtils.isEmpty(notificationData.get("displayName"))
                && !TextUtils.isEmpty(notificationData.get("comment_type"))
                && notificationData.containsKey("item_id")
                && ("followed_user_posted".equals(notificationData.get("collapse_key")));
    }

    /**
     * question_id only needs to be non-empty here; the generate method still rejects values that
     * do not parse as a long.
     */
    private boolean isQuestionAnsweredType(Map<String, String> notificationData) {
        return !TextUtils.isEmpty(notificationData.get("question_answered"))
                && !TextUtils.isEmpty(notificationData.get("mailbox"))
                && !TextUtils.isEmpty(notificationData.get("question_id"))
                && ("question_answered".equals(notificationData.get("collapse_key")));
    }

    /**
     * The same three fields as the question-answered check plus its own collapse key, so the two
     * checks never both match one payload.
     */
    private boolean isAnswerSelectedType(Map<String, String> notificationData) {
        return !TextUtils.isEmpty(notificationData.get("question_id"))
                && !TextUtils.isEmpty(notificationData.get("mailbox"))
                && !TextUtils.isEmpty(notificationData.get("answer_selected"))
                && ("answer_selected".equals(notificationData.get("collapse_key")));
    }

    /**
     * Static so it can be called with any Context before messages arrive; on API 26 and later
     * notifications posted to CHANNEL_ID are shown only once this has run, and below that it does
     * nothing.
     */
    public static void createNotificationChannel(final Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.fcm_channel_name);
            String description = context.getString(R.string.fcm_channel_description);
            // Default importance makes sound where allowed but no heads-up pop-up.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // getSystemService can return null, and the channel is then not registered.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /*
    Handle all new tokens
     */
    @Override
    public void onNewToken(final String s) {
        super.onNewToken(s);
        new RegisterNotificationIdTaskV7(getApplicationContext()).execute(s);
    }
}
