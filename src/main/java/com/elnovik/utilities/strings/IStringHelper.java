/*
 * Contract for building the styled texts shown for replies, tags and votes on a user's engagement,
 * plus a badge text; init receives the user's display name and whether that user is the current
 * one.
 */
package com.elnovik.utilities.strings;

import android.text.Spanned;

import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;

public interface IStringHelper {

    void init(String userDisplay, boolean isCurrentUser);

    Spanned getCommentRepliesText(UserEngagement engagement);

    Spanned getItemTaggedText(UserEngagement engagement);

    Spanned getCommentVotesText(UserEngagement engagement, int count, String voteStr);

    Spanned getSoapboxVotesText(UserEngagement engagement, int count, String voteStr, int type);

    String getBadgeObtainedString(Badge badge);
}
