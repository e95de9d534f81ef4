/*
 * Builds HTML-styled notification texts for user engagements (replies, tags, comment and post
 * votes) and for badge awards, from Android string and plural resources. The constructor gets the
 * user profile manager and calls init for the current display name, which sets referName and
 * owner. Each text method then picks a single or multi format by a count and fills it with the
 * first user's name, a plural phrase for the others, the owner or refer name, and the headline.
 * The static create method picks this class or its Hebrew subclass from the application's preview
 * locale.
 */
package com.elnovik.utilities.strings;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.elnovik.R;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Badge;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;

public class DefaultStringsHelper implements IStringHelper
{
	protected final Context context;
	protected final UserProfileManager upm;
	/**
	 * These four fields are written only by init, and referName and owner follow from the other
	 * two, so change the user by calling init again rather than setting fields one at a time.
	 */
	protected String userDisplayName;
	protected boolean isCurrentUser;
	protected String referName;
	protected String owner;

	public DefaultStringsHelper(Context context)
	{
		this.context = context;
		upm = UserProfileManager.getInstance(context);
		// Starts as the current user, so referName and owner hold the "you" and "your" resource
		// strings until init is called with another user.
		init(CommentsManager.getCurrentDisplayName(), true);
	}



	@Override
	public void init(String userDisplay, boolean isCurrentUser)
	{
		userDisplayName = userDisplay;
		this.isCurrentUser = isCurrentUser;
		// For any other user, referName and owner are both just the display name.
		referName = isCurrentUser ? getString(R.string.you) : userDisplayName;
		owner = isCurrentUser ? getString(R.string.your) : userDisplayName;
	}

	@Override
	public Spanned getCommentRepliesText(UserEngagement engagement)
	{
		Spanned text;
		UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
		// With numReplies 3 the multi format is used and the plural phrase counts the 2 replies
		// beyond the first user; with 1 or 0 the single format names only the first user.
		if (engagement.getDetails().numReplies > 1)
		{
			String quantityString = quantityOfCount(engagement.getDetails().numReplies - 1);
			text = Html.fromHtml(getString(R.string.engagement_replies_on_comments_multi,
					firstUser.getDisplayName(), quantityString,
					owner, engagement.getDetails().headline));
		}
		else
		{
			text = Html.fromHtml(getString(R.string.engagement_replies_on_comments,
					firstUser.getDisplayName(),
					owner, engagement.getDetails().headline));
		}
		return text;
	}

	@Override
	public Spanned getItemTaggedText(UserEngagement engagement)
	{
		Spanned text;
		// Here the count is not reduced by one: upvotesAfterMe 2 gives a plural phrase for 2, and
		// 0 picks the single format.
		if (engagement.getDetails().upvotesAfterMe >= 1)
		{
			String quantityString = quantityOfCount(engagement.getDetails().upvotesAfterMe);
			text = Html.fromHtml(getString(R.string.engagement_tag_multi,
					referName, quantityString,
					engagement.getDetails().headline));
		}
		else
		{
			text = Html.fromHtml(getString(R.string.engagement_tag, referName,
					engagement.getDetails().headline));
		}
		return text;
	}

	@Override
	public Spanned getCommentVotesText(UserEngagement engagement, int count, String voteStr)
	{
		Spanned text;
		UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
		// A count of 4 gives a plural phrase for 3, because the first user is named separately.
		if (count > 1)
		{
			String quantityString = quantityOfCount(count - 1);
			text = Html.fromHtml(getString(R.string.engagement_votes_on_comments_multi,
					firstUser.getDisplayName(), quantityString,
					voteStr,
					owner, engagement.getDetails().headline));
		}
		else
		{
			text = Html.fromHtml(getString(R.string.engagement_votes_on_comments,
					firstUser.getDisplayName(),
					voteStr,
					owner, engagement.getDetails().headline));
		}
		return text;
	}

	@Override
	public Spanned getSoapboxVotesText(UserEngagement engagement, int count, String voteStr,
	                                   int type)
	{
		Spanned text;
		UserEngagementsDetails.FirstUser firstUser = engagement.getDetails().firstUser;
		if (count > 1)
		{
			String quantityString = quantityOfCount(count - 1);
			int stringRes = R.string.engagement_votes_on_post_multi;
			// Poll entries use the poll format strings, and every other type keeps the post
			// strings, in both the multi and single branches.
			if (type == SoapboxEntry.TYPE_POLL) stringRes = R.string.engagement_votes_on_poll_multi;
			text = Html.fromHtml(getString(stringRes,
					firstUser.getDisplayName(), quantityString,
					voteStr,
					owner, engagement.getDetails().headline));
		}
		else
		{
			int stringRes = R.string.engagement_votes_on_post;
			if (type == SoapboxEntry.TYPE_POLL) stringRes = R.string.engagement_votes_on_poll;
			text = Html.fromHtml(getString(stringRes,
					firstUser.getDisplayName(),
					voteStr,
					owner, engagement.getDetails().headline));
		}
		return text;
	}


	/**
	 * Chooses the plural form of others_plurals for cnt and also passes cnt as its format
	 * argument.
	 */
	protected String quantityOfCount(int cnt)
	{
		return context.getResources().getQuantityString(R.plurals.others_plurals,
				cnt, cnt);
	}

	@Override
	public String getBadgeObtainedString(Badge badge)
	{
		// Always uses the "you" string whatever init set; the Hebrew subclass passes owner
		// instead.
		return getString(R.string.badge_obtained, getString(R.string.you), upm.getBadgeNameAndLevel(badge));
	}

	protected String getString(int resid)
	{
		return context.getString(resid);
	}

	/**
	 * The varargs array is handed on as the format arguments, so their number must match the
	 * resource's placeholders.
	 */
	protected String getString(int resid, String... args)
	{
		return context.getString(resid, args);
	}

	//region static creator

	public static IStringHelper create(Context context)
	{
		// Only an exact "he" preview locale gets the Hebrew helper; the cast requires the
		// application context to be an ElnoVikApplication.
		if (((ElnoVikApplication) context.getApplicationContext()).getPreviewLocale().equals("he"))
			return new HebrewStringsHelper(context);
		else
			return new DefaultStringsHelper(context);
	}

	//endregion static creator
}
