/*
 * List row for one user identity: avatar, name, and a follow button. Binding shows the state read
 * from UserProfileManager and flips it when the button is tapped. It then leaves the follow or
 * unfollow request to the ActionListener. A tap on the row opens the user's profile. Row identity
 * and content equality both rest on the identity's hash code.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.model.LoginIdentity;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.BindingHelper;

public class UserFollowListModel extends RecyclerViewModel<LoginIdentity, UserFollowListModel.ViewHolder> {

    private final BaseActivity activity;
    private final ActionListener actionListener;
    private final ImageLoader imageLoader;
    private final UserProfileManager userProfileManager;

    public UserFollowListModel(BaseActivity activity, LoginIdentity model, ActionListener actionListener,
                               ImageLoader imageLoader) {
        super(activity, model);
        this.activity = activity;
        this.actionListener = actionListener;
        this.imageLoader = imageLoader;
        // Looked up once per model and read again on each bind and each click.
        this.userProfileManager = UserProfileManager.getInstance(activity);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Falls back to the user name when the display name is empty or null.
        holder.name.setText(TextUtils.isEmpty(model.displayName) ? model.userName : model.displayName);
        imageLoader.loadUserAvatar(holder.avatar, model.networkName, model.userName);
        holder.itemView.setOnClickListener(v -> AppNavigator.startUserProfile(activity, model));

        // The current user gets no follow button, and binding stops before a click handler is set.
        if (CommentsManager.isCurrentUser(model.userName)) {
            holder.follow.setVisibility(View.GONE);
            return;
        }
        // Made visible again because a recycled holder may have hidden the button for the current
        // user.
        holder.follow.setVisibility(View.VISIBLE);
        BindingHelper.updateFollowCTA(holder.follow, userProfileManager.isFollowingUser(model));
        holder.follow.setOnClickListener(v -> {
            // The state is read at click time, not captured at bind time, so changes made since
            // the row was bound decide between follow and unfollow.
            boolean following = userProfileManager.isFollowingUser(model);
            // show the new state at once, the listener re-binds the row when the server answers
            BindingHelper.updateFollowCTA(holder.follow, !following);
            // Without a listener, only the button's shown state flips.
            if (actionListener != null) {
                if (following) {
                    actionListener.onUnfollow(model);
                } else {
                    actionListener.onFollow(model);
                }
            }
        });
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        // The item id is the identity's hash code, so two identities match when their hashes are
        // equal and the base check passes.
        return isSameModelAndViewType(otherModel) && getItemId() == otherModel.getItemId();
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        // Content counts as unchanged whenever the item matches, so any field the hash does not
        // cover never marks the row as changed.
        return isSameItem(otherModel);
    }

    @Override
    public long getItemId() {
        // The int hash code is widened to long, so the id ranges only over int values.
        return model.hashCode();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.USER_FOLLOW;
    }

    public interface ActionListener {
        void onFollow(LoginIdentity identity);

        void onUnfollow(LoginIdentity identity);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView avatar;
        public TextView name;
        public TextView follow;

        /**
         * Views are looked up by id once per holder; the bind calls them without null checks.
         */
        public ViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.image_avatar);
            name = itemView.findViewById(R.id.text_title);
            follow = itemView.findViewById(R.id.text_follow);
        }
    }
}
