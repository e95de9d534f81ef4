/*
 * Binds one UserEngagement notification into a reusable row and routes taps on that row to the
 * matching screen. onBindViewHolder first picks the row background from the engagement's priority
 * and clicked state. It then compares the engagement type string against six known values and
 * calls one bind method, or hides the row when none match. Each bind method fills the avatar or
 * photo, the text, the timestamp, the points and the divider, and attaches a click listener. That
 * listener records the click through UserProfileManager and opens either the item view or a
 * soapbox screen, using the id chosen by getId.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elnovik.BaseActivity;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Photo;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.utilities.strings.IStringHelper;

public class EngagementNotificationModel extends NotificationRecyclerViewModel<UserEngagement, EngagementNotificationModel.EngagementViewHolder> {
    /**
     * One loader per model, created from the constructor's context and used for both user avatars
     * and item photos.
     */
    private final ImageLoader imageLoader;
    private final IStringHelper stringsHelper;
    private final UserProfileManager userProfileManager;

    public EngagementNotificationModel(final Context context, final UserEngagement model, final IStringHelper stringsHelper) {
        super(context, model);
        imageLoader = new ImageLoader(context);
        this.stringsHelper = stringsHelper;
        // Cached singleton used only for reading the clicked state in setContainerBackground. The
        // click listeners fetch the instance again through getInstance.
        userProfileManager = UserProfileManager.getInstance(context);
    }

    @Override
    public void onBindViewHolder(EngagementViewHolder holder, int position) {
        // The type string is matched exactly and case-sensitively against the constants below. Any
        // other value, including null, falls through to the branch that hides the row.
        final String type = model.getEngagementType();

        // Runs before the type dispatch, so every row gets a background, including rows that end
        // up hidden.
        setContainerBackground(holder.container, model);
        // Holders are recycled, so a holder hidden by an earlier bind of an unknown type has to be
        // made visible again here.
        holder.container.setVisibility(View.VISIBLE);

        if ("GOT-REPLIES-ON-COMMENT".equals(type))
            bindCommentReplied(holder);
        else if ("GOT-VOTES-ON-COMMENT".equals(type))
            bindCommentVoted(holder);
        else if ("TAGGED-AN-ITEM".equals(type))
            bindItemTagged(holder);
        else if ("POLL-VOTES".equals(type))
            bindPollVoted(holder);
        else if ("UGC-ENTRY-DISCUSSION".equals(type)) {
            bindUGCEntryDiscussion(holder);
        } else if ("UGC-ENTRY-VOTES".equals(type)) {
            bindUGCEntryVoted(holder);
        }else
            holder.container.setVisibility(View.GONE);
    }

    /**
     * Shows the first user's round avatar and a discussion sentence, and hides points and divider.
     * Taps go to the soapbox screen keyed by objectID, through getId.
     */
    private void bindUGCEntryDiscussion(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.image.setVisibility(View.VISIBLE);
        // A 60dp corner radius with a 1dp border frames the avatar as a circle. Each avatar branch
        // sets this again because bindItemTagged clears these values on a shared holder.
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);

        final String metadata = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(metadata);

        // Despite its name, this holds the soapbox type returned by getSoapboxType, which is
        // compared against SoapboxEntry.TYPE_POLL below.
        final int commentId = model.getDetails().getSoapboxType(model.getEngagementType());
        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;

        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            // A poll entry uses engagement_discussion_poll_entry and anything else uses
            // engagement_discussion_post_entry. The resource is formatted with the user's display
            // name and the headline, then parsed as HTML so markup in the resource renders.
            final int stringValue = commentId == SoapboxEntry.TYPE_POLL ? R.string.engagement_discussion_poll_entry : R.string.engagement_discussion_post_entry;
            holder.text.setText(Html.fromHtml(context.getString(stringValue,
                    firstUser.getDisplayName(), model.getDetails().headline)));
        }
    }

    /**
     * Summarises votes on a user-generated entry as one count and one direction label. The avatar
     * is styled like the discussion row and points and divider are hidden.
     */
    private void bindUGCEntryVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);
        holder.points.setVisibility(View.GONE);
        holder.points.setVisibility(View.GONE);
        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.VISIBLE);

        final String metadata = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(metadata);

        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;
        final int votes;
        final String votedOrDowned;
        // Ties go to upvotes. With 4 up and 4 down the row reports 4 with up_voted, and with 2 up
        // and 5 down it reports 5 with down_voted.
        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            votes = model.getDetails().upvotes;
            votedOrDowned = context.getString(R.string.up_voted);
        } else {
            votes = model.getDetails().downvotes;
            votedOrDowned = context.getString(R.string.down_voted);
        }
        final int type = model.getDetails().getSoapboxType(model.engagementType);

        // The avatar and text are filled in only when a first user exists. The timestamp and click
        // handler are set in either case.
        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getSoapboxVotesText(model, votes, votedOrDowned, type));
        }

    }

    /**
     * Poll votes show no image, points or divider. The text is the engagement_poll_votes resource
     * formatted with the headline and total vote count, and the tap target id comes from pollID.
     */
    private void bindPollVoted(EngagementViewHolder holder) {
        setOnClickListenerForSoapbox(holder);

        holder.points.setVisibility(View.GONE);

        holder.divider.setVisibility(View.GONE);
        holder.image.setVisibility(View.GONE);
        holder.text.setText(Html.fromHtml(context.getString(R.string.engagement_poll_votes, model.getDetails().headline, model.getDetails().totalVotes)));

        final String metadata = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(metadata);
    }

    public void bindCommentReplied(final EngagementViewHolder holder) {
        holder.image.setVisibility(View.VISIBLE);
        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));
        // Replies on article comments open the item view, while other replies open the soapbox
        // screen. The same split is used in bindCommentVoted.
        if (model.getDetails().isArticleComment()) {
            setOnClickListenerForItemView(holder);
        } else {
            setOnClickListenerForSoapbox(holder);
        }

        final int points = model.getDetails().points;

        // The points text is formatted here, but the view is hidden a few lines below, so for
        // replies it is never shown.
        holder.points.setText(UIUtils.getCountAndTextSpannable(context, points, R.string.points, true, 1.75F));

        final String metadata = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(metadata);

        holder.points.setVisibility(View.GONE);

        holder.divider.setVisibility(View.GONE);

        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;

        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            // The reply sentence comes entirely from the string helper, which receives the whole
            // engagement.
            holder.text.setText(stringsHelper.getCommentRepliesText(model));
        }
    }

    /**
     * Shows avatar, points and divider for votes on a comment. The points figure reflects the
     * comment's points only when upvotes are at least as many as downvotes.
     */
    public void bindCommentVoted(final EngagementViewHolder holder) {
        if (model.getDetails().isArticleComment()) {
            setOnClickListenerForItemView(holder);
        } else {
            setOnClickListenerForSoapbox(holder);
        }

        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);
        holder.image.setVisibility(View.VISIBLE);

        final int points = model.getDetails().points;
        final String metadata = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(metadata);

        holder.image.setCornerRadius(CommonUtilities.getSizeInDp(context, 60));
        holder.image.setBorderWidth((float) CommonUtilities.getSizeInDp(context, 1));

        final int votes;
        final String votedOrDowned;

        final UserEngagementsDetails.FirstUser firstUser = model.getDetails().firstUser;

        if (model.getDetails().upvotes >= model.getDetails().downvotes) {
            votes = model.getDetails().upvotes;
            votedOrDowned = context.getString(R.string.up_voted);
            holder.points.setText(UIUtils.getCountAndTextSpannable(context, points, R.string.points, true, 1.75F));
        } else {
            votes = model.getDetails().downvotes;
            votedOrDowned = context.getString(R.string.down_voted);
            // When downvotes lead, points display as 0 whatever the stored value. For example, 1
            // up, 3 down and 10 points shows 0 points and a text built from 3 and down_voted.
            holder.points.setText(UIUtils.getCountAndTextSpannable(context, 0, R.string.points, true, 1.75F));
        }

        if (firstUser != null) {
            imageLoader.loadUserAvatar(holder.image, firstUser.getNetworkName(), firstUser.getNetworkUserId());
            holder.text.setText(stringsHelper.getCommentVotesText(model, votes, votedOrDowned));
        }
    }

    /**
     * Shows the tagged item's photo instead of a user avatar, together with the points and
     * divider. Taps always open the item view.
     */
    public void bindItemTagged(final EngagementViewHolder holder) {
        setOnClickListenerForItemView(holder);

        holder.points.setVisibility(View.VISIBLE);
        holder.divider.setVisibility(View.VISIBLE);

        holder.text.setText(stringsHelper.getItemTaggedText(model));
        final int points = model.getDetails().points;

        holder.points.setText(UIUtils.getCountAndTextSpannable(context, points, R.string.points, true, 1.75F));

        final String metadata = DateTimeUtil.getFormattedTime(model.getTime());
        holder.metadata.setText(metadata);

        final Photo photo = model.getDetails().getPhoto();

        // A recycled holder may still carry round avatar styling, so radius, border and oval are
        // cleared before loading the photo. Without a usable photo the image is hidden.
        if (photo != null && photo.hasImage()) {
            holder.image.setCornerRadius(0f);
            holder.image.setBorderWidth(0f);
            holder.image.setOval(false);
            holder.image.setVisibility(View.VISIBLE);
            imageLoader.loadImage(photo, holder.image, false, null);
        } else {
            holder.image.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces any listener from an earlier bind. On tap it marks the engagement clicked, then
     * opens ItemViewActivity for the engagement's item.
     */
    public void setOnClickListenerForItemView(EngagementViewHolder holder) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);

                final Intent intent = new Intent(v.getContext(), ItemViewActivity.class);
                // The item view receives a one-element id array with index 0, so it opens exactly
                // this item, and the same id is also passed as the related item id.
                intent.putExtra("bundle_key_id", new long[]{model.getDetails().itemId});
                intent.putExtra("bundle_index", 0);
                intent.putExtra("bundle_rel_item_id", model.getDetails().itemId);
                intent.putExtra("bundle_showing_cluster", true);

                long commentId = model.getDetails().commentId;
                // A commentId of -1 means no comment, so the extra is left out. Any other value,
                // including 0, is passed so the item view can target that comment.
                if (commentId != -1) {
                    intent.putExtra("bundle_comment_id", commentId);
                }

                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * On tap, marks the engagement clicked and opens a soapbox screen. The context must be an
     * Activity, and a BaseActivity for the detailed-soapbox paths, or the casts below throw
     * ClassCastException.
     */
    public void setOnClickListenerForSoapbox(EngagementViewHolder holder) {
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserProfileManager.getInstance(context).markEngagementAsClicked(model);

                final long commentId = model.getDetails().commentId;
                final int soapboxType = model.getDetails().getSoapboxType(model.engagementType);

                // Only a positive comment id on a question entry goes to the comments screen,
                // passing -1 and the comment type derived from the soapbox type. Every other case,
                // including comment ids of 0 or below, opens the detailed soapbox with the raw
                // comment id.
                if (commentId > 0) {
                    if (soapboxType == SoapboxEntry.TYPE_QUESTION) {
                        AppNavigator.startCommentsActivity(((Activity) context), getId(model), -1, SoapboxEntry.toCommentType(soapboxType));
                    } else {
                        AppNavigator.startDetailedSoapbox(((BaseActivity) context), getId(model), soapboxType, commentId, false, "");
                    }
                } else {
                    AppNavigator.startDetailedSoapbox(((BaseActivity) context), getId(model), soapboxType, commentId, false, "");
                }
            }
        });
    }

    /**
     * Chooses which id the soapbox screens receive. Comment engagements use itemId, poll votes use
     * pollID, and every other type uses objectID.
     */
    private long getId(final UserEngagement model) {
        if ("GOT-REPLIES-ON-COMMENT".equals(model.engagementType) ||
                "GOT-VOTES-ON-COMMENT".equals(model.engagementType)) {
            return model.getDetails().itemId;
        } else if ("POLL-VOTES".equals(model.engagementType)) {
            return model.getDetails().pollID;
        } else {
            return model.getDetails().objectID;
        }
    }

    /**
     * Only a high-priority engagement that has not been clicked gets the unseen background.
     * Clicked high-priority engagements and all other engagements share the seen background.
     */
    private void setContainerBackground(View container, UserEngagement model) {
        if (UserProfileManager.isHighPriority(model)) {
            if (userProfileManager.isEngagementClicked(model)) {
                container.setBackgroundResource(R.drawable.engagement_container_seen);
            } else {
                container.setBackgroundResource(R.drawable.engagement_container_unseen);
            }
        } else {
            container.setBackgroundResource(R.drawable.engagement_container_seen);
        }
    }

    @Override
    public int getItemType() {
        return TYPE_ENGAGEMENT;
    }

    /**
     * Holds the row's views, looked up once per inflated row. The container is the click target
     * and the unit hidden for unknown types.
     */
    public static class EngagementViewHolder extends RecyclerView.ViewHolder {
        public View divider;
        public RoundedImageView image;
        public TextView text;
        public TextView metadata;
        public TextView points;
        public ViewGroup container;

        public EngagementViewHolder(View root) {
            super(root);
            container = (ViewGroup) root.findViewById(R.id.container);
            image = (RoundedImageView) root.findViewById(R.id.image);
            text = (TextView) root.findViewById(R.id.engagement_text);
            metadata = (TextView) root.findViewById(R.id.engagement_metadata);
            points = (TextView) root.findViewById(R.id.points);
            divider = root.findViewById(R.id.divider);
        }
    }


}
