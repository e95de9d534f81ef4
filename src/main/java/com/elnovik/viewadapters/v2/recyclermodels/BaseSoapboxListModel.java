/*
 * Base list model for soapbox entries that binds the parts shared by BaseSoapboxViewHolder rows:
 * title, metadata with clickable links, avatar, mailbox label, vote and comment actions, main
 * photo, type icon and extras text. Taps are routed to the SoapboxActionListener when one is
 * given. Subclasses supply the item type and may add extras through appendExtras. The flags
 * isDetailedView, showMailbox and showOptions are read on each bind, so they must be set
 * beforehand. A PAYLOAD_REBIND payload reloads the model from DataManager and binds again.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.data.DataManager;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Photo;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BindingHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSoapboxListModel<T extends SoapboxEntry, S extends BaseSoapboxViewHolder>
        extends RecyclerViewModel<SoapboxViewModel<T>, S> {
    /**
     * Payload value asking the row to reload its model and bind again instead of a partial update.
     */
    public static final int PAYLOAD_REBIND = 1;
    protected final ImageLoader imageLoader;
    protected final CommentsManager commentsManager;
    protected final SoapboxActionListener listener;
    protected boolean isDetailedView;
    protected boolean showMailbox;
    protected boolean showOptions;
    protected SoapboxManager soapboxManager;
    protected BindingHelper bindingHelper;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position,
                                 List<Object> payloads) {
        // Each PAYLOAD_REBIND entry causes one reload and one full bind, so two such entries in
        // the list bind twice.
        super.onBindViewHolder(holder, position, payloads);
        if (payloads != null) {
            for (int i = 0; i < payloads.size(); i++) {
                Object payload = payloads.get(i);
                if (payload instanceof Integer && PAYLOAD_REBIND == (int) payload) {
                    doRebind();
                    onBindViewHolder((S) holder, position);
                }
            }
        }
    }

    /**
     * Reloads the model from the DataManager, keeping the current one if none is found.
     */
    public void doRebind() {
        // Looks up by entry type, mailbox and item ID, the same ID that getItemId reports. A null
        // result keeps the current model.
        SoapboxViewModel soapboxViewModel = DataManager.getInstance().getSoapboxViewModel(model.entry.getType(),
                model.entry.mailbox, model.getItemId());
        if (soapboxViewModel != null) {
            this.model = soapboxViewModel;
        }
    }

    public BaseSoapboxListModel(Context context, SoapboxViewModel<T> model,
                                SoapboxActionListener listener, ManagersProvider managersProvider,
                                ImageLoader imageLoader) {
        super(context, model);
        this.listener = listener;
        this.imageLoader = imageLoader;
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(context);
        // Options start on; mailbox display and detailed view start off as Java boolean defaults.
        showOptions = true;
        bindingHelper = new BindingHelper(managersProvider);
    }

    @Override
    public void onBindViewHolder(final S holder, int position) {
        // Optional views are null-checked because their IDs may be absent from a layout. Metadata
        // and container are used without checks, so every layout must include them.
        if (holder.title != null) {
            holder.title.setText(model.entry.getTitle());
        }

        // A postTime of 0 counts as no time, and the metadata line is hidden.
        if (model.entry.postTime != 0) {
            holder.metadata.setVisibility(View.VISIBLE);
            holder.metadata.setText(bindingHelper.getSoapboxMetadata(model.entry,
                    holder.metadata.getContext()));
            // Needed for link spans in the metadata text to respond to taps.
            holder.metadata.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            holder.metadata.setVisibility(View.GONE);
        }

        if (holder.avatar != null) {
            imageLoader.loadUserAvatar(holder.avatar, model.entry.authorNetwork,
                    model.entry.authorNetworkID);
            // The click handlers read the model field at click time, so after doRebind they act on
            // the reloaded entry.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bindingHelper.handleAvatarClick(v.getContext(), model.entry);
                }
            });
        }

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSoapboxEntryPressed(model.entry);
                }
            }
        });

        // The expand button is shown only when a listener exists to receive the expand action.
        if (listener != null) {
            if (holder.expand != null) {
                holder.expand.setVisibility(View.VISIBLE);
                holder.expand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onSoapboxEntryActionExpand(model.entry);
                    }
                });
            }
        } else if (holder.expand != null) {
            holder.expand.setVisibility(View.GONE);
        }

        if (holder.mailbox != null) {
            // The label needs both a non-empty mailbox and the showMailbox flag.
            if (!TextUtils.isEmpty(model.entry.mailbox) && showMailbox) {
                holder.mailbox.setText(model.entry.mailbox);
                holder.mailbox.setVisibility(View.VISIBLE);
            } else {
                holder.mailbox.setVisibility(View.GONE);
            }
        }

        // Action views are used without null checks in both branches, so layouts bound with this
        // model must have upVote, downVote, voteCount, comments and divider.
        if (showOptions) {
            bindingHelper.bindSoapboxOptions(holder, model, listener);
            showActions(holder);
        } else {
            hideActions(holder);
        }

        if (holder.image != null) {
            Photo mainPhoto = model.entry.getMainPhoto();
            if (mainPhoto != null) {
                holder.image.setVisibility(View.VISIBLE);
                // DiskCacheStrategy.SOURCE keeps the original download in Glide's disk cache.
                Glide.with(context)
                        .load(mainPhoto.getUrl())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.image);
            } else {
                holder.image.setVisibility(View.GONE);
            }
        }

        if (holder.typeIcon != null) {
            // Icon and tint color are both chosen from the entry type.
            holder.typeIcon.setImageResource(bindingHelper.getSoapboxImageSourceId(
                    model.entry.getType()));
            final int soapboxTintColor = bindingHelper.getSoapboxTintColor(model.entry.getType());
            UIUtils.tintImageView(holder.typeIcon,
                    ContextCompat.getColor(context, soapboxTintColor));
        }

        if (holder.customQuestionAction != null) {
            // Always hidden by this base bind.
            holder.customQuestionAction.setVisibility(View.GONE);
        }

        if (holder.extrasCount != null) {
            // appendExtras adds nothing by default, so unless a subclass adds entries the joined
            // text is built from an empty list.
            ArrayList<String> list = new ArrayList<>();
            appendExtras(list);

            String concat = UIUtils.concatWithDivider(list);
            holder.extrasCount.setText(concat);
        }
    }

    protected void appendExtras(ArrayList<String> list) {}

    protected void hideActions(BaseSoapboxViewHolder holder) {
        holder.upVote.setVisibility(View.GONE);
        holder.downVote.setVisibility(View.GONE);
        holder.voteCount.setVisibility(View.GONE);
        holder.comments.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
    }

    protected void showActions(BaseSoapboxViewHolder holder) {
        holder.upVote.setVisibility(View.VISIBLE);
        holder.downVote.setVisibility(View.VISIBLE);
        holder.voteCount.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);

        // Comments are shown in detailed view and hidden for questions otherwise. For other types
        // the visibility is left as the layout or an earlier bind set it.
        if (isDetailedView) {
            holder.comments.setVisibility(View.VISIBLE);
        } else {
            if (model.entry.getType() == SoapboxEntry.TYPE_QUESTION) {
                holder.comments.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public abstract int getItemType();

    @Override
    public long getItemId() {
        // The entry ID serves as the stable item ID and as the key for doRebind.
        return model.entry.getID();
    }

    public void setDetailedView(boolean isDetailedView) {
        this.isDetailedView = isDetailedView;
    }

    /**
     * Sets the flag only; it takes effect on the next bind.
     */
    public void showMailbox(boolean showMailboxNages) {
        this.showMailbox = showMailboxNages;
    }

    /**
     * Shares its name with showActions(holder) but only sets the flag that the bind reads.
     */
    public void showActions(boolean showActions) {
        showOptions = showActions;
    }

}
