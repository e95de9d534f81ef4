/*
 * Builds Intents for the app's screens and starts them, attaching the extras each target reads by
 * string key: "itemID", "parent_id", "mailbox" and the bundle_* keys. Compose and detail screens
 * are launched with startActivityForResult and request codes from Constants, so the calling
 * activity or fragment receives the result. Answer composing, comments, profile and follower
 * screens are started without a result. The overloads that take a SoapboxEntry unpack its ID, type
 * and mailbox and delegate to the ID-based versions.
 */
package com.elnovik.utilities;

import android.app.Activity;
import android.content.Intent;

import com.elnovik.BaseActivity;
import com.elnovik.CommentsListActivity;
import com.elnovik.ComposeSoapboxAnswerActivity;
import com.elnovik.ComposeSoapboxEntryActivity;
import com.elnovik.FollowersFollowingActivity;
import com.elnovik.SoapboxItemActivity;
import com.elnovik.SoapboxQuestionActivity;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.model.LoginIdentity;

public class AppNavigator {
    public static void startSoapboxCompose(BaseActivity activity, SoapboxEntry soapboxEntry, String... mailbox) {
        // Answers go to their own compose screen, keyed by the question ID and the answer ID, so
        // the entry is cast to SoapboxAnswer; every other type uses the generic compose screen.
        if (soapboxEntry.getType() != SoapboxEntry.TYPE_ANSWER) {
            startSoapboxCompose(activity, soapboxEntry.getType(), soapboxEntry.getID(), mailbox);
        } else {
            SoapboxAnswer answer = (SoapboxAnswer) soapboxEntry;
            startAnswerComposeActivity(activity, answer.questionID, answer.answerID);
        }
    }

    public static void startSoapboxCompose(BaseActivity activity, int type, long itemID, String... mailbox) {
        Intent i = new Intent(activity, ComposeSoapboxEntryActivity.class);
        i.putExtra("itemID", itemID);
        i.putExtra("bundle_sp_entry_type", type);
        // The varargs mailbox is optional: only the first value is used, and when none is given
        // the extra is stored as null.
        i.putExtra("mailbox", mailbox.length > 0 ? mailbox[0] : null);
        activity.startActivityForResult(i, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public static void startComposeActivity(BaseFragment fragment, String mailbox) {
        Intent i = new Intent(fragment.getContext(), ComposeSoapboxEntryActivity.class);
        i.putExtra("mailbox", mailbox);
        // Started through the fragment, so the result is delivered to that fragment rather than to
        // its activity.
        fragment.startActivityForResult(i, Constants.COMPOSE_SOAPBOX_REQ_CODE);
    }

    public static void startAnswerComposeActivity(BaseActivity context, long parentID, long itemID) {
        Intent i = new Intent(context, ComposeSoapboxAnswerActivity.class);
        i.putExtra("parent_id", parentID);
        // IDs of zero or less are left out, so the receiving screen finds no itemID extra at all.
        if (itemID > 0) {
            i.putExtra("itemID", itemID);
        }
        context.startActivity(i);
    }

    public static void startCommentsActivity(Activity activity, long itemID, long parentID, int bundleCommentType) {
        Intent i = new Intent(activity, CommentsListActivity.class);
        i.putExtra("itemID", itemID);
        i.putExtra("parent_id", parentID);
        i.putExtra("bundle_comment_type", bundleCommentType);
        activity.startActivity(i);
    }

    public static void startDetailedSoapbox(BaseActivity activity, SoapboxEntry scoapboxEntry, boolean scrollComment) {
        // Passes -1 as the comment ID and takes the mailbox from the entry's own field.
        startDetailedSoapbox(activity, scoapboxEntry.getID(), scoapboxEntry.getType(), -1, scrollComment, scoapboxEntry.mailbox);
    }

    public static void startDetailedSoapbox(BaseActivity activity, long itemID, int type, long commentID, boolean scrollComments, String mailbox) {
        Class<?> classToLaunch = SoapboxItemActivity.class;
        // Questions open in SoapboxQuestionActivity; every other type opens SoapboxItemActivity.
        if (type == SoapboxEntry.TYPE_QUESTION) {
            classToLaunch = SoapboxQuestionActivity.class;
        }

        Intent i = new Intent(activity, classToLaunch);
        i.putExtra("itemID", itemID);
        i.putExtra("mailbox", mailbox);
        i.putExtra("bundle_sp_entry_type", type);
        i.putExtra("bundle_scroll_comments", scrollComments);
        i.putExtra("bundle_comment_id", commentID);
        activity.startActivityForResult(i, Constants.SOAPBOX_REQ_CODE);
    }

    public static void startUserProfile(BaseActivity activity) {
        activity.startActivity(CommonUtilities.generateUserProfileIntent(activity));
    }

    public static void startUserProfile(BaseActivity activity, LoginIdentity target) {
        activity.startActivity(CommonUtilities.generateUserProfileIntent(activity, target.userName, target.networkName, target.displayName));
    }

    public static void startFollowersActivity(BaseActivity activity, LoginIdentity loginIdentity) {
        Intent soapboxFilter = new Intent(activity, FollowersFollowingActivity.class);
        // Followers and following share one screen; the boolean extra selects the list, false here
        // and true in startFollowingActivity.
        soapboxFilter.putExtra("bundle_isfollowing",
                false);
        soapboxFilter.putExtra("bundle_id", loginIdentity);
        activity.startActivity(soapboxFilter);
    }

    public static void startFollowingActivity(BaseActivity activity, LoginIdentity loginIdentity) {
        Intent soapboxFilter = new Intent(activity,
                FollowersFollowingActivity.class);
        soapboxFilter.putExtra("bundle_isfollowing",
                true);
        soapboxFilter.putExtra("bundle_id", loginIdentity);
        activity.startActivity(soapboxFilter);
    }
}
