/*
 * Binds one comment into a list row: the text, linked metadata, vote arrows tinted by the current
 * user's vote, the reply, expand and avatar actions, and an indent for replies. Vote state comes
 * from CommentsManager metadata keyed by type and comment id. A partial rebind carrying BIND_VOTE
 * refreshes only the votes, so a vote change doesn't need a full rebind. Clicks go to the
 * CommentViewActionListener. Calling animateBackground() before the next full bind makes that bind
 * highlight the row once, and the flag is then cleared.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.CommentMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.List;

public class CommentModel extends RecyclerViewModel<Comment, CommentModel.CommentViewHolder>
{
	
	/**
	 * Payload marker for an item change. The payload-aware onBindViewHolder re-reads vote metadata
	 * and rebinds the votes when it finds this value.
	 */
	public static final Integer BIND_VOTE = 1;
	
	private final CommentsManager commentsManager;
	private final ImageLoader imageLoader;
	private final CommentViewActionListener listener;
	/**
	 * animateBackground is a one-shot flag: animateBackground() sets it and the next full bind
	 * clears it. isDarkMode is recomputed during that bind.
	 */
	private boolean animateBackground, isDarkMode;
	/**
	 * Passed both to the metadata lookup and to the vote callbacks, so votes are stored and read
	 * per type.
	 */
	private int type;
	
	public CommentModel(Context context,
	                    Comment model,
	                    CommentViewActionListener listener,
	                    ImageLoader imageLoader,
	                    int type)
	{
		super(context, model);
		commentsManager = CommentsManager.getInstance(context);
		this.imageLoader = imageLoader;
		this.listener = listener;
		this.type = type;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
	                             int position,
	                             List<Object> payloads)
	{
		super.onBindViewHolder(holder, position, payloads);
		// Every payload is checked, so several BIND_VOTE entries re-read the metadata and rebind
		// the votes once each.
		for (Object o : payloads)
		{
			if ((o instanceof Integer) && (o == BIND_VOTE))
			{
				// Metadata is fetched again here so the tint shows a vote recorded since the last
				// bind. A null result gives default tints in bindVotes.
				final CommentMetadata metadata = commentsManager.getMetadata(type,
				                                                             model.id);
				bindVotes((CommentViewHolder) holder, metadata);
			}
		}
	}
	
	@Override
	public void onBindViewHolder(CommentViewHolder holder, final int position)
	{
		holder.metadata.setText(CommonUtilities.getCommentMetadataText(model,
		                                                               context));
		holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
		holder.comment.setText(model.getBody());
		
		// The boolean tells the listener whether the press is an up-vote (true) or a down-vote
		// (false).
		holder.upVote.setOnClickListener(view -> listener.onVotePressed(model,
		                                                                type, true));
		holder.downVote.setOnClickListener(view -> listener.onVotePressed(model,
		                                                                  type, false));
		
		// Uses the same type and id key as the payload path, so a full bind and a vote-only rebind
		// show the same state.
		final CommentMetadata metadata = commentsManager.getMetadata(type,
		                                                             model.getId());
		bindVotes(holder, metadata);
		
		CommentsManager.isCommentOwner(model);
		
		holder.reply.setOnClickListener(view -> {
			if (listener != null)
			{
				listener.onReplyPressed(model);
			}
			
		});
		
		boolean isCommentOwnerOfAnyNetwork = CommentsManager
				                                     .isCommentOwnerOfAnyNetwork(
						                                     model);
		// disable the actions when the comment is the user's own, on any network.
		holder.upVote.setEnabled(!isCommentOwnerOfAnyNetwork);
		holder.downVote.setEnabled(!isCommentOwnerOfAnyNetwork);
		holder.reply.setEnabled(!isCommentOwnerOfAnyNetwork);
		
		holder.upVote.setEnabled(!isCommentOwnerOfAnyNetwork);
		holder.downVote.setEnabled(!isCommentOwnerOfAnyNetwork);
		holder.reply.setEnabled(!isCommentOwnerOfAnyNetwork);
		
		imageLoader.loadAvatar(holder.avatar, model, true);
		
		holder.avatar.setOnClickListener(view -> {
			// Avatar taps do nothing when user profiles are unsupported. Otherwise only commenters
			// with a reader badge open a profile screen, and everyone else gets a one-button
			// notice.
			if (!UserProfileManager.isSupported())
			{
				return;
			}
			
			if (UserProfileManager.hasBadgeOfType(model.badges,
			                                      Badge.TYPE_READER))
			{
				Intent i = CommonUtilities
						           .generateUserProfileIntent(context, model);
				context.startActivity(i);
				
			} else
			{
				// users without a reader badge have no profile to open.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						context);
				builder.setPositiveButton(context.getString(R.string.ok),
				                          new DialogInterface.OnClickListener()
				                          {
					                          @Override
					                          public void onClick(DialogInterface dialog,
					                                              int which)
					                          {
						                          dialog.dismiss();
					                          }
				                          }).setMessage(R.string.no_profile)
						.show();
			}
			
		});
		
		// Replies get a start margin of 42 and top-level comments 8, so replies appear nested.
		if (model.isReply())
		{
			UIUtils.setStartMargin(context, holder.container, 42);
		} else
		{
			UIUtils.setStartMargin(context, holder.container, 8);
		}
		
		// The expand view is looked up by id and may be absent from the layout, so it is only
		// wired when found.
		if (holder.expand != null)
		{
			holder.expand.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (listener != null)
					{
						listener.onExpandPressed(model);
					}
				}
			});
		}
		
		// highlight the comment once, when requested through animateBackground().
		if (animateBackground)
		{
			// disable it.
			animateBackground = false;
			// Light blue and an end color are passed to the foreground animation helper. The end
			// color is transparent when the night-mode bits of uiMode are set and white otherwise.
			int ifc = ContextCompat.getColor(context, R.color.light_blue);
			isDarkMode = (context.getResources().getConfiguration().uiMode
					& Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
			int toFc = isDarkMode ?
					           ContextCompat
							           .getColor(context, R.color.transparent) :
					           ContextCompat
							           .getColor(context, R.color.white);
			
			UIUtils.animateListItemForeground(context, holder, ifc, toFc);
		}
	}
	
	/**
	 * Confirmation dialog: the positive button forwards the delete to the listener, and cancel
	 * only dismisses.
	 */
	private void showDeleteDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.delete_title);
		builder.setMessage(R.string.delete_body);
		
		builder.setPositiveButton(R.string.delete, (di, i) -> {
			if (listener != null)
			{
				listener.onDeletePressed(model);
			}
		});
		
		builder.setNegativeButton(R.string.cancel, (di, i) -> di.dismiss());
		
		builder.show();
	}
	
	/**
	 * Three-button dialog: cancel dismisses, while report and block each forward the comment to
	 * the listener.
	 */
	private void showReportDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.block_or_report);
		builder.setMessage(R.string.report_abuse_body);
		
		builder.setNeutralButton(R.string.cancel, (di, i) -> di.dismiss());
		
		builder.setPositiveButton(R.string.report, (di, i) -> {
			if (listener != null)
			{
				listener.onReportPressed(model);
			}
		});
		builder.setNegativeButton(R.string.block, (di, i) -> {
			listener.onBlockPressed(model);
		});
		
		builder.show();
	}
	
	/**
	 * Rows match by comment id alone, so a comment whose body changes keeps its row and is rebound
	 * rather than replaced.
	 */
	@Override
	public boolean isSameItem(RecyclerViewModel other)
	{
		if (!isSameModelClass(other))
		{
			return false;
		}
		
		Comment newModel = (Comment) other.getModel();
		return getModel().getId() == newModel.getId();
	}
	
	/**
	 * Content is compared on the body text only, so vote changes pass this check. The BIND_VOTE
	 * payload path is what refreshes them.
	 */
	@Override
	public boolean isSameContent(RecyclerViewModel other)
	{
		if (!isSameModelClass(other))
		{
			return false;
		}
		
		Comment newModel = (Comment) other.getModel();
		
		return getModel().getBody().equals(newModel.getBody());
	}
	
	/**
	 * Shows the net score and tints the arrows. The voted arrow gets its vote color and the other
	 * arrow the default. Both arrows use the default when there is no vote or the metadata is
	 * null. Returns the default color.
	 */
	public int bindVotes(final CommentViewHolder holder,
	                     final CommentMetadata metadata)
	{
		final int defaultColor = ContextCompat
				                         .getColor(holder.upVote.getContext(),
				                                   R.color.comment_actions_default);
		final int downVoteColor = ContextCompat
				                          .getColor(holder.upVote.getContext(),
				                                    R.color.comment_downvoted);
		final int upVoteColor = ContextCompat
				                        .getColor(holder.upVote.getContext(),
				                                  R.color.comment_upvoted);
		// Net score is up-votes minus down-votes and can be negative. For example, 5 up and 2 down
		// shows "3", and 1 up and 4 down shows "-3".
		holder.voteCount.setText(String.valueOf(model.upVotes - model.downVotes));
		
		if (metadata != null)
		{
			if (metadata.isUpVoted())
			{
				UIUtils.tintImageView(holder.downVote, defaultColor);
				UIUtils.tintImageView(holder.upVote, upVoteColor);
			} else if (metadata.isDownVoted())
			{
				UIUtils.tintImageView(holder.upVote, defaultColor);
				UIUtils.tintImageView(holder.downVote, downVoteColor);
			} else
			{
				UIUtils.tintImageView(holder.upVote, defaultColor);
				UIUtils.tintImageView(holder.downVote, defaultColor);
			}
		} else
		{
			UIUtils.tintImageView(holder.upVote, defaultColor);
			UIUtils.tintImageView(holder.downVote, defaultColor);
		}
		return defaultColor;
	}
	
	@Override
	public long getItemId()
	{
		return model.getId();
	}
	
	@Override
	public int getItemType()
	{
		return Constants.ViewTypes.COMMENT;
	}
	
	/**
	 * Marks the comment for a highlight on its next full bind. Nothing animates until the adapter
	 * rebinds this row.
	 */
	public void animateBackground()
	{
		animateBackground = true;
	}
	
	/**
	 * Holds the row's views, found once per inflated row. expand is null when the layout has no
	 * view with that id.
	 */
	public static class CommentViewHolder extends RecyclerView.ViewHolder
	{
		public ImageView avatar;
		public TextView metadata;
		public TextView comment;
		public ImageView upVote;
		public ImageView downVote;
		public TextView voteCount;
		public TextView reply;
		public ImageView expand;
		public ViewGroup container;
		
		public CommentViewHolder(View v)
		{
			super(v);
			avatar = v.findViewById(R.id.avatar);
			
			metadata = v.findViewById(R.id.metadata);
			comment = v.findViewById(R.id.text_comment);
			upVote = v.findViewById(R.id.action_upvote);
			downVote = v.findViewById(R.id.action_down_vote);
			voteCount = v.findViewById(R.id.action_vote_count);
			reply = v.findViewById(R.id.reply);
			expand = v.findViewById(R.id.action_expand);
			container = v.findViewById(R.id.container);
		}
	}
	
}
