/*
 * Shared binding code for soapbox entries: builds the styled author-and-time line, wires the
 * comment, vote and question buttons to a SoapboxActionListener, fills the link-preview card and
 * styles the follow button. Vote tints and vote guards use per-entry metadata fetched through the
 * SoapboxManager from the ManagersProvider given to the constructor. Two public bindSoapboxOptions
 * overloads take the same set of views from two different holder types and hand them to one
 * private method. Further lookups map entry types to icon and color resources.
 */
package com.elnovik.viewadapters.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.recyclermodels.BaseSoapboxViewHolder;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.views.NoUnderlineClickableSpan;

public class BindingHelper {

    /**
     * Only used to reach the SoapboxManager when binding the option buttons.
     */
    private ManagersProvider managersProvider;

    public BindingHelper(ManagersProvider managersProvider) {
        this.managersProvider = managersProvider;
    }

    /**
     * Returns one span string: the author name, bold, accent-colored and clickable, then a space,
     * then the bullet and formatted post time in the time color. Each part is first passed through
     * markAs with the right-to-left or left-to-right mark, chosen by CommonUtilities.isRTL().
     */
    public Spannable getSoapboxMetadata(final SoapboxEntry entry, final Context context) {
        String sourceName = entry.displayName;
        // A null or empty name is replaced with an empty string before it is marked and appended.
        if (TextUtils.isEmpty(sourceName)) {
            sourceName = "";
        }

        String postTime = " \u2022  " + DateTimeUtil.getFormattedTime(entry.postTime);

        if (CommonUtilities.isRTL()) {
            sourceName = CommonUtilities.markAs(sourceName, Constants.RLM_STRING);
            postTime = CommonUtilities.markAs(postTime, Constants.RLM_STRING);
        } else {
            sourceName = CommonUtilities.markAs(sourceName, Constants.LRM_STRING);
            postTime = CommonUtilities.markAs(postTime, Constants.LRM_STRING);

        }

        int accentColor = ContextCompat.getColor(context, R.color.comment_metadata_display_name);
        int timeColor = ContextCompat.getColor(context, R.color.comment_metadata_time);

        // clickable name
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int startIndex = builder.length();
        builder.append(sourceName);
        builder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new ForegroundColorSpan(accentColor), startIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The click span starts at 0 rather than startIndex; both are 0 here because the builder
        // starts empty.
        builder.setSpan(new NoUnderlineClickableSpan() {
            @Override
            public void onClick(View v) {
                // Clicks do nothing where user profiles are unsupported; handleAvatarClick has the
                // same guard.
                if (!UserProfileManager.isSupported()) return;
                Intent intent = CommonUtilities.generateUserProfileIntent(context, entry);
                context.startActivity(intent);
            }
        }, 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // time
        builder.append(" ");
        // startIndex moves past the separator space so the time color covers only the time part.
        startIndex = builder.length();
        builder.append(postTime);
        builder.setSpan(new ForegroundColorSpan(timeColor), startIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return builder;
    }

    public void handleAvatarClick(Context context, SoapboxEntry model) {
        if (!UserProfileManager.isSupported()) return;
        context.startActivity(CommonUtilities.generateUserProfileIntent(context, model));
    }


    /**
     * Binds from a soapbox holder, passing its customQuestionAction view as the question button.
     */
    public <T extends SoapboxViewModel> void bindSoapboxOptions(BaseSoapboxViewHolder holder,
                                                                final T entry,
                                                                final SoapboxActionListener listener) {
        bindSoapboxOptions(entry, listener, holder.comments, holder.voteCount, holder.upVote, holder.downVote, holder.customQuestionAction);
    }

    /**
     * Same binding for the options-list holder, whose question button is named questionAction.
     */
    public <T extends SoapboxViewModel> void bindSoapboxOptions(SoapboxOptionsListModel.ViewHolder holder, final T entry, final SoapboxActionListener listener) {
        bindSoapboxOptions(entry, listener, holder.comments, holder.voteCount, holder.upVote, holder.downVote, holder.questionAction);
    }

    /**
     * Every call resets both vote tints and replaces every click listener, so a holder reused for
     * another entry keeps nothing from the previous one.
     */
    @SuppressLint("SetTextI18n")
    private <T extends SoapboxViewModel> void bindSoapboxOptions(final T viewModel, final SoapboxActionListener listener, TextView comments, TextView voteCount, ImageView upVote, ImageView downVote, final TextView questionAction) {
        final SoapboxEntry entry = viewModel.entry;
        Context itemContext = comments.getContext();
        SoapboxManager soapboxManager = managersProvider.getSoapboxManager();
        int commentsCount = viewModel.getCommentsCount(itemContext);
        int iconColor = ContextCompat.getColor(itemContext, R.color.comment_actions_default);
        UIUtils.tintDrawables(comments, iconColor);
        // A positive count shows the number followed by the plural string for that count, for
        // example 3 and the plural for 3; zero or less shows the upper-cased single label.
        if (commentsCount > 0) {
            comments.setText(String.valueOf(commentsCount) + " " + itemContext.getResources().getQuantityString(R.plurals.comments_plurals, commentsCount));
        } else {
            comments.setText(itemContext.getString(R.string.comment).toUpperCase());
        }
        // Net score: 7 up-votes and 2 down-votes show 5; the result can be negative.
        voteCount.setText(String.valueOf(entry.upVotes - entry.downVotes));
        final SoapboxMetadata metadata = soapboxManager.getMetadata(entry.getID());

        @ColorInt int downVotedColor = ContextCompat.getColor(upVote.getContext(), R.color.comment_downvoted);
        @ColorInt int upVotedColor = ContextCompat.getColor(upVote.getContext(), R.color.comment_upvoted);
        @ColorInt int defaultColor = ContextCompat.getColor(upVote.getContext(), R.color.comment_actions_default);
        // At most one arrow gets a highlight color; null metadata is treated the same as an entry
        // with no vote.
        if (metadata != null) {
            if (metadata.isUpVoted()) {
                UIUtils.tintImageView(downVote, defaultColor);
                UIUtils.tintImageView(upVote, upVotedColor);
            } else if (metadata.isDownVoted()) {
                UIUtils.tintImageView(upVote, defaultColor);
                UIUtils.tintImageView(downVote, downVotedColor);
            } else {
                UIUtils.tintImageView(upVote, defaultColor);
                UIUtils.tintImageView(downVote, defaultColor);
            }
        } else {
            UIUtils.tintImageView(upVote, defaultColor);
            UIUtils.tintImageView(downVote, defaultColor);
        }
        comments.setOnClickListener(view -> {
            if (listener != null) {
                listener.onCommentsPressed(entry);
            }
        });
        upVote.setOnClickListener(view -> {
            // Pressing the arrow that is already active is ignored, while the other one still
            // reaches the listener; the metadata is the object captured at bind time.
            if (metadata != null && metadata.isUpVoted()) return;
            if (listener != null) {
                listener.onSoapboxEntryVotePressed(entry, true);
            }
        });
        downVote.setOnClickListener(view -> {
            if (metadata != null && metadata.isDownVoted()) return;
            if (listener != null) {
                listener.onSoapboxEntryVotePressed(entry, false);
            }
        });
        // The question button is optional; holders without one skip this block.
        if (questionAction != null) {
            questionAction.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onQuestionCustomActionPressed(entry);
                }
            });

            // Only question entries show the button, but its click listener is set for every
            // entry.
            if (viewModel.entry.getType() == SoapboxEntry.TYPE_QUESTION) {
                questionAction.setVisibility(View.VISIBLE);
            } else {
                questionAction.setVisibility(View.GONE);
            }
            UIUtils.resizeRightDrawable(questionAction, 12, R.drawable.ic_create);
        }
    }

    /**
     * Returns 0, which is not a valid resource id, for any type other than poll, post and
     * question.
     */
    @DrawableRes
    public int getSoapboxImageSourceId(int type) {
        if (type == SoapboxEntry.TYPE_POLL) {
            return R.drawable.ic_fab_poll;
        } else if (type == SoapboxEntry.TYPE_POST) {
            return R.drawable.ic_fab_post;
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            return R.drawable.ic_question;
        }
        return 0;
    }

    /**
     * Unknown types fall back to the post color, unlike the icon lookup, which returns 0.
     */
    @ColorRes
    public int getSoapboxTintColor(int type) {
        if (type == SoapboxEntry.TYPE_POLL) {
            return R.color.community_poll;
        } else if (type == SoapboxEntry.TYPE_POST) {
            return R.color.community_post;
        } else if (type == SoapboxEntry.TYPE_QUESTION) {
            return R.color.community_question;
        }
        return R.color.community_post;
    }

    /**
     * Does nothing if the holder has no preview card; otherwise the card is shown only for
     * non-null extras that report isValid and hidden in every other case, so a recycled holder
     * does not keep an old preview.
     */
    public void bindOpenGraphModel(final OpenGraphModel extras, BaseSoapboxViewHolder holder) {
        final Context itemContext = holder.itemView.getContext();
        if (holder.ogCard != null) {
            if (extras != null && extras.isValid()) {
                holder.ogCard.setOnClickListener(view -> {
                    // YouTube links go to the video helper; all other links open as an article.
                    if (extras.isYouTube()) {
                        CommonUtilities.playVideo(itemContext, extras.url);
                    } else {
                        CommonUtilities.readArticle(itemContext, extras.url);
                    }
                });
                holder.ogCard.setVisibility(View.VISIBLE);
                // The preview image is center-cropped and its source data cached on disk by Glide.
                Glide.with(holder.itemView.getContext())
                        .load(extras.getImageUrl())
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .into(holder.ogCover);
                // Body and site name are hidden when their text is empty, while the title is set
                // unconditionally.
                if (!TextUtils.isEmpty(extras.description)) {
                    holder.ogBody.setText(UIUtils.trimToReadMore(extras.description, holder.itemView.getContext()));
                    holder.ogBody.setVisibility(View.VISIBLE);
                } else {
                    holder.ogBody.setVisibility(View.GONE);
                }
                holder.ogTitle.setText(extras.title);
                if (!TextUtils.isEmpty(extras.siteName)) {
                    holder.ogSource.setText(extras.siteName);
                    holder.ogSource.setVisibility(View.VISIBLE);
                } else {
                    holder.ogSource.setVisibility(View.GONE);
                }
            } else {
                holder.ogCard.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Following gets the accent background and no compound drawables; not following gets the
     * accent2 background with a white-tinted add icon on the right. Clearing the drawables in the
     * following state keeps an icon from an earlier call from staying on the button. Both
     * backgrounds come from getRoundedCornerDrawable with 4 as the last argument.
     */
    public static void updateFollowCTA(TextView cta, boolean isFollowing) {
        Drawable bg;
        String text;
        Context context = cta.getContext();
        if (isFollowing) {
            bg = UIUtils.getRoundedCornerDrawable(context, R.color.accent, 4);
            text = context.getString(R.string.following);
            cta.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            bg = UIUtils.getRoundedCornerDrawable(context, R.color.accent2, 4);
            cta.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_add), null);
            UIUtils.tintDrawables(cta, Color.WHITE);
            text = context.getString(R.string.follow);
        }
        cta.setBackground(bg);
        cta.setText(text);
    }
}
