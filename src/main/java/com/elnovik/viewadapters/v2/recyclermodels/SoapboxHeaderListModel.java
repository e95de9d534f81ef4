/*
 * Binds the header row of one soapbox entry: its title, the author avatar, a metadata line and an
 * expand action. The constructor takes the soapbox manager and a new BindingHelper from the
 * managers provider, plus a comments manager instance. onBindViewHolder fills the ViewHolder's
 * views from the entry. The helper builds the metadata text and handles avatar taps, while expand
 * taps go to the SoapboxActionListener.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.viewadapters.v2.BindingHelper;

/**
 * Wraps a single SoapboxEntry as a RecyclerView row; the row's stable ID is the entry's ID and its
 * view type is the soapbox header constant.
 */
public class SoapboxHeaderListModel extends RecyclerViewModel<SoapboxEntry, SoapboxHeaderListModel.ViewHolder> {
    protected final SoapboxActionListener listener;
    protected SoapboxManager soapboxManager;
    protected final CommentsManager commentsManager;
    protected final BindingHelper bindingHelper;
    protected final ImageLoader imageLoader;


    public SoapboxHeaderListModel(Context context, SoapboxEntry soapboxEntry, ManagersProvider managerProvider,
                                  SoapboxActionListener listener, ImageLoader imageLoader) {
        super(context, soapboxEntry);
        this.imageLoader = imageLoader;
        this.listener = listener;
        soapboxManager = managerProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(context);
        bindingHelper = new BindingHelper(managerProvider);
    }

    @Override
    public long getItemId() {
        return model.getID();
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_HEADER;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Title, expand, avatar and type icon are null-checked because findViewById returns null
        // when the layout lacks that id; metadata is used unchecked, so any layout bound here must
        // contain text_metadata.
        if (holder.title != null) {
            holder.title.setText(model.getTitle());
        }
        // A postTime of 0 is treated as having no post time, so the metadata line is hidden.
        // Otherwise LinkMovementMethod lets links inside the helper's text respond to taps.
        if (model.postTime != 0L) {
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(bindingHelper.getSoapboxMetadata(model, holder.metadata.getContext()));
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.metadata.setVisibility(View.GONE);
        }
        // The row view itself is disabled; taps reach the entry through the expand and avatar
        // listeners set below.
        holder.itemView.setEnabled(false);
        if (holder.expand != null) {
            holder.expand.setOnClickListener(v -> {
                // With no listener, tapping expand does nothing.
                if (listener != null) {
                    listener.onSoapboxEntryActionExpand(model);
                }
            });
        }

        if (holder.avatar != null) {
            imageLoader.loadUserAvatar(holder.avatar, model.authorNetwork, model.authorNetworkID);
            holder.avatar.setOnClickListener(v -> bindingHelper.handleAvatarClick(v.getContext(), model));
        }
        // The header never shows the type icon, even when the layout has one.
        if (holder.typeIcon != null) {
            holder.typeIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Finds each child view once per inflated row; any field stays null when the layout has no
     * view with that id.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ViewGroup container;
        public TextView title;
        public TextView metadata;
        public ImageView avatar;
        public ImageView expand;
        public ImageView typeIcon;


        public ViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.container);
            avatar = itemView.findViewById(R.id.image_avatar);
            title = itemView.findViewById(R.id.text_title);
            expand = itemView.findViewById(R.id.action_expand);
            typeIcon = itemView.findViewById(R.id.image_type);
            metadata = itemView.findViewById(R.id.text_metadata);
        }

    }

}
