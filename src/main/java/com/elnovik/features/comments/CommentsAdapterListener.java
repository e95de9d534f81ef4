/*
 * Reacts to CommentsManager events by passing new comments to the supplied action and redrawing
 * adapter rows. Posts and votes are handled only when their item id equals the one given at
 * construction, while replies are forwarded whatever their item id. After a post or reply, the
 * first row of each class in updateModelClass is redrawn so count rows stay current.
 */
package com.elnovik.features.comments;

import com.elnovik.model.Comment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;
import java.util.Objects;

public class CommentsAdapterListener extends BaseCommentsListener {

	private final BaseRecyclerViewAdapter adapter;
	private final CommentsManager commentsManager;
	private final Action<Comment> action;
	private final List<Class<?>> updateModelClass;

	private final long itemId;

	public CommentsAdapterListener(BaseRecyclerViewAdapter adapter, CommentsManager commentsManager, Action<Comment> action, List<Class<?>> updateModelClass, long itemId) {
		// Only the adapter is checked; a null action fails later, on the first post or reply.
		Objects.requireNonNull(adapter, "adapter == null");
		this.adapter = adapter;
		this.commentsManager = commentsManager;
		this.action = action;
		this.updateModelClass = updateModelClass;
		this.itemId = itemId;
	}

	@Override
	public void onReplied(Comment comment, int position, long itemId) {
		action.act(comment);
		updateCommentCount();
	}

	@Override
	public void onPosted(Comment comment, int position, long itemId) {
		if (this.itemId == itemId){
			action.act(comment);
			updateCommentCount();
		}
	}

	@Override
	public void onVoted(Comment comment, boolean upVote, final long id) {
		if (this.itemId == id) {
			// The id that passed the item filter is also the one used to find the CommentModel
			// row, and that row is redrawn only when it is found.
			RecyclerViewModel model = adapter.findWithID(CommentModel.class, id);
			int index = adapter.indexOf(model);
			if (index != -1) {
				adapter.notifyItemChanged(index);
			}
		}
	}

	public void updateCommentCount() {
		if (updateModelClass != null) {
			for (Class<?> cls : updateModelClass) {
				int index = adapter.indexOfClass(cls, 0);
				if (index != -1) {
					adapter.notifyItemChanged(index);
				}
			}
		}

	}

	/**
	 * An empty override, so reports leave the adapter unchanged.
	 */
	@Override
	public void onReported(Comment comment, long itemId) {

	}
}
