/*
 * Hebrew variant of the default text builder, reusing its init-derived state, count thresholds and
 * plural helper while passing different argument lists to the same resource ids. Badge and tag
 * texts first look up an optional "self" string by name at runtime and use it for the current user
 * when it exists, else fall back to the shared formats. Comment reply and vote texts leave out the
 * owner argument that the default class passes.
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.elnovik.R;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;

public class HebrewStringsHelper extends DefaultStringsHelper
{
	public HebrewStringsHelper(Context context)
	{
		super(context);
	}

	@Override
	public String getBadgeObtainedString(Badge badge)
	{
		/* For the current user, use the dedicated self string when the resource exists */
		int resid = context.getResources().getIdentifier("badge_obtained_self", "string",
				context.getPackageName());
		// getIdentifier returns 0 when the package has no such string, so the shared
		// badge_obtained format with owner is used then, and also whenever init set another user.
		if (isCurrentUser && resid != 0)
			return getString(resid, upm.getBadgeNameAndLevel(badge));

		return getString(R.string.badge_obtained, owner, upm.getBadgeNameAndLevel(badge));
	}

	@Override
	public Spanned getCommentRepliesText(UserEngagement engagement)
	{
		Spanned text;
		UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
		if (engagement.getDetails().numReplies > 1)
		{
			String quantityString = quantityOfCount(engagement.getDetails().numReplies - 1);
			// Only the first user, plural phrase and headline are passed; owner is left out.
			text = Html.fromHtml(getString(R.string.engagement_replies_on_comments_multi,
					firstUser.getDisplayName(),
					quantityString,
					engagement.getDetails().headline));
		}
		else
			text = Html.fromHtml(getString(R.string.engagement_replies_on_comments,
					firstUser.getDisplayName(), engagement.getDetails().headline));

		return text;
	}

	@Override
	public Spanned getItemTaggedText(UserEngagement engagement)
	{
		/* For the current user, use the dedicated self string when the resource exists */
		int resid = context.getResources().getIdentifier("engagement_tag_self", "string",
				context.getPackageName());
		// This check comes before any count, so for the current user with the resource present,
		// upvotesAfterMe has no effect.
		if (isCurrentUser && resid != 0)
			return Html.fromHtml(getString(resid, engagement.details.headline));

		Spanned text;
		// Computed before the branch, so it runs even when upvotesAfterMe is 0 and the single
		// format then ignores it.
		String quantityString = quantityOfCount(engagement.getDetails().upvotesAfterMe);
		// The multi format drops referName and takes only the plural phrase and headline; the
		// single format still names referName.
		if (engagement.getDetails().upvotesAfterMe >= 1)
			text = Html.fromHtml(getString(R.string.engagement_tag_multi, quantityString,
					engagement.getDetails().headline));
		else
			text = Html.fromHtml(getString(R.string.engagement_tag, referName,
					engagement.getDetails().headline));
		return text;
	}

	@Override
	public Spanned getCommentVotesText(UserEngagement engagement, int count, String voteStr)
	{
		Spanned text;
		UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
		// As in the default class, a count of 3 gives a plural phrase for 2, but owner is not
		// among the arguments.
		if (count > 1)
		{
			String quantityString = quantityOfCount(count - 1);
			text = Html.fromHtml(getString(R.string.engagement_votes_on_comments_multi,
					firstUser.getDisplayName(),
					quantityString,
					voteStr,//vote type
					engagement.getDetails().headline));
		}
		else
		{
			text = Html.fromHtml(getString(R.string.engagement_votes_on_comments,
					firstUser.getDisplayName(),
					voteStr,//vote type
					engagement.getDetails().headline));
		}
		return text;
	}
}
