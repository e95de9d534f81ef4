/*
 * Turns user actions on a comment row into CommentsManager calls and then updates the recycler
 * adapter that shows the comments. Every server-bound call builds its post data from the stored
 * type, itemId and clusterId, so for articles setClusterId should run before any action. After a
 * successful delete, block or report, rows whose classes are listed in updateModelClass are
 * redrawn so they can show the new count. Rows are removed by flattening a comment into a list of
 * comments and dropping every CommentModel row whose comment id is in that list.
 */
package com.elnovik.features.comments;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.fragments.CommentBottomSheetFragment;
import com.elnovik.fragments.CommentReplyDialog;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.model.Comment;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class BaseCommentViewActionListener implements CommentViewActionListener {

	private final BaseRecyclerViewAdapter adapter;
	private final Context context;

	private final FragmentManager fragmentManager;
	private final CommentsManager commentsManager;

	/**
	 * Read only when type is Comment.TYPE_ARTICLE; it stays 0 until setClusterId is called.
	 */
	private long clusterId;
	private long itemId;
	private int type;

	/**
	 * Row classes to redraw after the count changes; it may be null, in which case nothing is
	 * refreshed.
	 */
	private List<Class<?>> updateModelClass;

	public BaseCommentViewActionListener(BaseRecyclerViewAdapter adapter, Context context, FragmentManager fragmentManager, List<Class<?>> updateModelClass, long itemId, int type) {
		this.adapter = adapter;
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.commentsManager = CommentsManager.getInstance(context);
		this.updateModelClass = updateModelClass;
		this.type = type;
		this.itemId = itemId;
	}

	public void setClusterId(long clusterId) {
		this.clusterId = clusterId;
	}

	@Override
	public void onReportPressed(final Comment comment) {
		// The report carries empty text and no parent, and the snackbar and count refresh happen
		// only when the manager returns true.
		boolean result = commentsManager.report(comment, type, createCommentPostData("", null));
		if (result) {
			// Requires context to be an AppCompatActivity; any other Context makes this cast throw
			// ClassCastException.
			Snackbar.make(((AppCompatActivity)context).getWindow().getDecorView(), R.string.please_wait, Snackbar.LENGTH_LONG).show();
			updateCommentsCount();
		}
	}

	private CommentPostData createCommentPostData(String text, Comment parent) {
		// Articles are addressed by cluster id and item id; every other type is addressed by its
		// type and item id.
		if (type == Comment.TYPE_ARTICLE) {
			return CommentPostData.createForArticle(text, parent, clusterId, itemId);
		} else {
			return CommentPostData.createForSoapbox(text, parent, type, itemId);
		}
	}

	@Override
	public void onBlockPressed(final Comment comment) {
		String displayName = CommentsManager.getCurrentDisplayName();
		boolean result = commentsManager.blockUser(comment.authorNetworkID, displayName);
		if (result) {
			// Collects each row by the blocked author, assuming every CommentModel wraps a
			// Comment, and gathers each one's flattened list so later matching covers all of them.
			List<RecyclerViewModel> modelsToBeDeleted = adapter.findAll(new Predicate<RecyclerViewModel>() {
				@Override
				public boolean apply(RecyclerViewModel recyclerViewModel) {
					return recyclerViewModel instanceof CommentModel && ((Comment)((CommentModel)recyclerViewModel).getModel()).authorNetworkID.equals(comment.authorNetworkID);
				}
			});
			ArrayList<Comment> blockedComments = new ArrayList<>();
			for (RecyclerViewModel modelToBeDeleted : modelsToBeDeleted) {
				blockedComments.addAll(((Comment)modelToBeDeleted.getModel()).flatten());
			}
			// Matches by comment id rather than by object identity, so any row holding a comment
			// with a collected id is removed.
			adapter.removeEntries(recyclerModel -> {
				if (recyclerModel instanceof CommentModel) {
					Comment currentModelComment = (Comment) ((CommentModel) recyclerModel).getModel();
					for (Comment blockedComment : blockedComments) {
						if (blockedComment.id == currentModelComment.id) {
							return true;
						}
					}
				}
				return false;
			});
			updateCommentsCount();
		}
	}

	private void updateCommentsCount() {
		if (updateModelClass != null) {
			for (Class<?> cls : updateModelClass) {
				// The search starts at position 0, so only the first row of each class is redrawn,
				// and -1 means no row of that class is shown.
				int index = adapter.indexOfClass(cls, 0);
				if (index != -1) {
					adapter.notifyItemChanged(index);
				}
			}
		}
	}

	@Override
	public void onReplyPressed(Comment comment) {
		CommentPostData data = createCommentPostData("", comment);
		data.parent = comment;
		// Shown on the activity's own support fragment manager, not the injected fragmentManager,
		// so context must be an AppCompatActivity.
		CommentReplyDialog.newInstance(data, comment).show(((AppCompatActivity)context).getSupportFragmentManager(), "CommentReplyDialog");
	}

	@Override
	public void onDeletePressed(final Comment comment) {
		// The list is taken before delete is called, so row removal uses the comment's structure
		// as it was when the button was pressed.
		final List<Comment> commentFamily = comment.flatten();
		boolean result = commentsManager.delete(comment, createCommentPostData("", null));
		if(result){
			removeComment(comment, commentFamily);
			updateCommentsCount();
		}
	}

	/**
	 * Removes each CommentModel row whose comment id appears in commentFamily, then redraws the
	 * count rows.
	 */
	public void removeComment(Comment comment, final List<Comment> commentFamily){
		adapter.removeEntries(recyclerModel -> {
			if (recyclerModel instanceof CommentModel) {
				Comment currentModelComment = (Comment) ((CommentModel) recyclerModel).getModel();
				for (Comment family : commentFamily) {
					if (family.id == currentModelComment.id) {
						return true;
					}
				}
			}
			return false;
		});
		updateCommentsCount();
	}

	@Override
	public void onVotePressed(Comment comment, int commentType, boolean vote) {
		commentsManager.vote(comment, commentType, vote, itemId);
		
		// Selects rows by whether their model is a Comment, not by row class, and redraws each
		// with the BIND_VOTE payload so only the vote part is rebound.
		List<RecyclerViewModel> commentModels = adapter.findAll(model -> model.getModel() instanceof Comment);
		for(RecyclerViewModel model : commentModels){
			int index = adapter.indexOf(model);
			if(index > -1){
				adapter.notifyItemChanged(index, CommentModel.BIND_VOTE);
			}
		}
	}

	@Override
	public void onAvatarPressed(Comment comment) {
		// When profiles are unsupported, tapping the avatar does nothing.
		if (UserProfileManager.isSupported()) {
			Intent intent = CommonUtilities.generateUserProfileIntent(context, comment.authorNetworkID, comment.authorNetwork, comment.displayName);
			context.startActivity(intent);
		}
	}

	@Override
	public void onExpandPressed(Comment comment) {
		// Opens the comment in a bottom sheet on the fragmentManager passed to the constructor.
		CommentBottomSheetFragment
				.newInstance(comment)
				.show(fragmentManager, SoapboxBottomSheetFragment.class.getCanonicalName());
	}
}
