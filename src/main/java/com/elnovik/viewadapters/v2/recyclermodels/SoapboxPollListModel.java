/*
 * Renders a poll entry in the soapbox list, as either tappable options for voting or per-option
 * results with counts and percentages. Each bind clears the options container and inflates one
 * poll_option_row per option. fillOptionsCollections then maps child i to option i, and the bind
 * picks voting, results or a progress spinner from expiry, whether the user has voted and whether
 * results exist. A vote tap fades the options, shows the spinner and marks the row as having
 * transient state until results are bound. appendExtras adds the time-left or final-results text
 * and the vote count to the base class's extras.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxPoll;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.views.PollOptionTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.elnovik.utilities.LogUtils.LOGD;

/**
 * The wrapped SoapboxViewModel carries the SoapboxPoll in its entry field.
 */
public class SoapboxPollListModel extends BaseSoapboxListModel<SoapboxPoll, SoapboxPollListModel.PollViewHolder> {

    /**
     * Used on every bind to create the option rows afresh.
     */
    private final LayoutInflater inflater;

    public SoapboxPollListModel(Context context, SoapboxViewModel<SoapboxPoll> model, ManagersProvider managerProvider,
                                SoapboxActionListener listener, LayoutInflater inflater, ImageLoader imageLoader) {
        super(context, model, listener, managerProvider, imageLoader);
        this.inflater = inflater;
    }

    @Override
    public void onBindViewHolder(final PollViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        imageLoader.loadUserAvatar(holder.avatar, model.entry.authorNetwork, model.entry.authorNetworkID);
        holder.avatar.setOnClickListener(v -> bindingHelper.handleAvatarClick(v.getContext(), model.entry));
        LOGD("POLL RES", "Reset progress");
        // Rows are recycled, so the spinner and any option rows from an earlier poll are cleared
        // before this poll is drawn.
        holder.pollProgressBar.setVisibility(View.GONE);
        holder.pollOptionsContainer.removeAllViews();

        // Inflating exactly options.size() rows is what keeps child index i matched to option i in
        // fillOptionsCollections.
        if (model.entry.options != null) {
            for (int i = 0; i < model.entry.options.size(); i++) {
                inflater.inflate(R.layout.poll_option_row, holder.pollOptionsContainer, true);
            }
        }

        // For an expired poll, results are drawn when result votes are present or in the detailed
        // view; otherwise the spinner stands in while results are awaited.
        if (model.entry.isPollExpired()) {
            if (model.entry.pollResult != null && (model.entry.pollResult.votes != null || isDetailedView)) {
                bindPollResults(holder);
            } else {
                holder.pollProgressBar.setVisibility(View.VISIBLE);
            }
        } else if (soapboxManager.hasUserCastedVote(model.entry)) {
            LOGD("POLL RES", "Casted poll");
            if (model.entry.pollResult == null && !isDetailedView) {
                LOGD("POLL RES", "polLResult is null, showing progrssbar");
                holder.pollProgressBar.setVisibility(View.VISIBLE);
            } else {
                LOGD("POLL RES", "binding poll results");
                bindPollResults(holder);
            }
        } else {
            // An open poll the user has not voted on shows tappable options.
            bindPollOptions(holder);
        }

        holder.expand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSoapboxEntryActionExpand(model.entry);
                }
            }
        });
    }

    /**
     * Draws each non-empty option with its vote count, the total, whether the user chose it and
     * its percentage. Tapping any option only shows a snackbar saying the poll is closed or that
     * the user already voted.
     */
    private void bindPollResults(final PollViewHolder holder) {
        if (model.entry.options == null || model.entry.pollResult == null) {
            LOGD("POLL RES", "Cant' bind null values.");
            return;
        }

        // Clears the transient state set by animateOnPollVoted, so RecyclerView may recycle this
        // row again.
        if (ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, false);
        }

        holder.pollOptionsContainer.setVisibility(View.VISIBLE);
        // Brings the options back from the 0.3 alpha left by the vote animation.
        if (holder.pollOptionsContainer.getAlpha() < 1.0f) {
            holder.pollOptionsContainer.animate().alpha(1.0f).setDuration(200).start();
        }
        View.OnClickListener optionClickListener = view -> {
            if (model.entry.isPollExpired()) {
                Snackbar.make(holder.itemView, R.string.poll_closed, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(holder.itemView, R.string.already_voted, Snackbar.LENGTH_SHORT).show();
            }
        };

        List<PollOptionTextView> optionViews = new ArrayList<>();
        List<TextView> progressViews = new ArrayList<>();
        List<ViewGroup> optionContainers = new ArrayList<>();
        // Precondition: the container's children were inflated for the current options in
        // onBindViewHolder, so all three lists line up by option index.
        fillOptionsCollections(holder.pollOptionsContainer, optionViews, progressViews, optionContainers);
        for (int i = 0; i < model.entry.options.size(); i++) {
            String option = model.entry.options.get(i);
            // Empty options are skipped, so their inflated rows are not filled by this method.
            if (TextUtils.isEmpty(option)) {
                continue;
            }

            PollOptionTextView optionView = optionViews.get(i);
            TextView progressView = progressViews.get(i);
            ViewGroup optionContainer = optionContainers.get(i);
            optionView.setVisibility(View.VISIBLE);
            optionView.setPollOption(option);
            optionView.setTag(option);
            // For example, 3 votes out of 12 gives the view a count of 3 and a total of 12, along
            // with a flag for whether the user picked this option.
            optionView.initPostVote(
                    model.entry.pollResult.countOf(option),
                    model.entry.pollResult.getTotalVotes(),
                    soapboxManager.hasUserVotedOption(model.entry, option));
            optionView.setOnClickListener(optionClickListener);
            // Uses a larger end padding than the voting state's 8.
            UIUtils.setEndPadding(optionView, 52);
            if (isDetailedView) {
                optionView.setEllipsize(null);
                optionView.setSingleLine(false);
            } else {
                optionView.setEllipsize(TextUtils.TruncateAt.END);
                optionView.setMaxLines(1);
            }
            progressView.setVisibility(View.VISIBLE);
            // The format turns an integer percent such as 25 into the label "25%".
            progressView.setText(String.format("%1$d%%", model.entry.pollResult.percentOf(option)));
            optionContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up each non-empty option as a tappable button in the pre-vote state. A tap passes the
     * option text, stored as the view's tag, to the listener.
     */
    private void bindPollOptions(final PollViewHolder holder) {
        if (model.entry.options == null) {
            return;
        }

        List<PollOptionTextView> optionViews = new ArrayList<>();
        List<TextView> progressViews = new ArrayList<>();
        List<ViewGroup> optionContainers = new ArrayList<>();
        fillOptionsCollections(holder.pollOptionsContainer, optionViews, progressViews, optionContainers);
        for (int i = 0; i < model.entry.options.size(); i++) {
            final String option = model.entry.options.get(i);
            if (TextUtils.isEmpty(option)) {
                continue;
            }
            final PollOptionTextView optionView = optionViews.get(i);
            PollOptionTextView optionViewHidden = optionViews.get(i);
            ViewGroup optionContainer = optionContainers.get(i);
            optionViewHidden.setVisibility(View.GONE);
            optionContainer.setVisibility(View.VISIBLE);

            optionView.setVisibility(View.VISIBLE);
            optionView.setTag(option);
            optionView.setPollOption(option);
            optionView.initPreVote();
            optionView.setClickable(true);
            UIUtils.setEndPadding(optionView, 8);
            if (isDetailedView) {
                optionView.setEllipsize(null);
                optionView.setSingleLine(false);
            } else {
                optionView.setEllipsize(TextUtils.TruncateAt.END);
                optionView.setMaxLines(1);
            }

            // canCastVote is checked again at tap time, because the user may have voted, or the
            // poll may have expired, since the bind.
            optionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canCastVote()) {
                        // The fade-and-spinner animation runs only for a logged-in user, but the
                        // listener is told about the tap either way.
                        if (CommentsManager.isLoggedIn()) {
                            animateOnPollVoted(holder);
                        }
                        if (listener != null && v.getTag() instanceof String) {
                            listener.onPollOptionPressed(model.entry, (String) v.getTag());
                        }
                    }
                }
            });
        }
    }

    /**
     * Voting is allowed only when all three hold: the user has not voted, the poll has not
     * expired, and it has no results yet.
     */
    private boolean canCastVote() {
        return !soapboxManager.hasUserCastedVote(model.entry) && !model.entry.isPollExpired() && !model.entry.hasPollResults();
    }

    /**
     * Fills the three lists in option order from the container's children. Each child is cast to
     * ViewGroup, so the container must hold one inflated poll_option_row per option. A null
     * options list leaves the lists empty.
     */
    private void fillOptionsCollections(ViewGroup pollOptionsContainer, List<PollOptionTextView> optionTextViews,
                                        List<TextView> progressTextViews, List<ViewGroup> optionContainers) {
        if (model.entry.options == null) {
            return;
        }

        for (int i = 0; i < model.entry.options.size(); i++) {
            ViewGroup optionContainer = (ViewGroup) pollOptionsContainer.getChildAt(i);
            PollOptionTextView optionTextView = optionContainer.findViewById(R.id.text_option);
            TextView progressTextView = optionContainer.findViewById(R.id.text_option_percent);
            optionTextViews.add(optionTextView);
            progressTextViews.add(progressTextView);
            optionContainers.add(optionContainer);
        }
    }

    /**
     * Marks the row as having transient state so RecyclerView keeps this view while the animation
     * runs. It then fades the options to 0.3 alpha over 600 ms and grows the spinner from 0.3
     * scale and zero alpha to full over 800 ms.
     */
    private void animateOnPollVoted(final PollViewHolder holder) {
        if (!ViewCompat.hasTransientState(holder.itemView)) {
            ViewCompat.setHasTransientState(holder.itemView, true);
        }

        final ViewPropertyAnimator hideOptionsAnimation = holder.pollOptionsContainer.animate().alpha(0.3f).setDuration(600);
        final ViewPropertyAnimator pollLoadingAnimation = holder.pollProgressBar.animate().alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setDuration(800);

        // The spinner's starting alpha and scale are set before it becomes visible, so it grows in
        // rather than flashing at full size.
        ViewCompat.setAlpha(holder.pollProgressBar, 0);
        ViewCompat.setScaleX(holder.pollProgressBar, 0.3f);
        ViewCompat.setScaleY(holder.pollProgressBar, 0.3f);
        holder.pollProgressBar.setVisibility(View.VISIBLE);
        hideOptionsAnimation.start();
        pollLoadingAnimation.start();
    }

    @Override
    public boolean isSameItem(RecyclerViewModel o) {
        return isSameModelAndViewType(o) && model.entry.getID() == o.getItemId();
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    /**
     * Adds to the base class's extras either the final-results label or the time left, followed by
     * the vote count.
     */
    @Override
    protected void appendExtras(ArrayList<String> extras) {
        super.appendExtras(extras);
        if (model.entry.isPollExpired()) {
            extras.add(context.getString(R.string.final_results));
        } else {
            // expirationDate is taken as seconds and converted to milliseconds before DateTimeUtil
            // formats it as a duration.
            extras.add(context.getString(R.string.time_left,
                    DateTimeUtil.formatDuration(TimeUnit.SECONDS.toMillis(model.entry.expirationDate))));
        }
        // totalVotes both picks the plural form and fills the number, so 1 gives the singular
        // string.
        extras.add(context.getResources().getQuantityString(R.plurals.votes_plurals, model.entry.totalVotes, model.entry.totalVotes));
    }

    /**
     * Trims the poll title in place on the passed entry before building the model, using the
     * activity's managers provider.
     */
    public static SoapboxPollListModel create(BaseActivity activity, SoapboxViewModel<SoapboxPoll> entry,
                                              SoapboxActionListener listener, LayoutInflater inflater, ImageLoader imageLoader) {
        if (!TextUtils.isEmpty(entry.entry.title)) {
            entry.entry.title = entry.entry.title.trim();
        }
        return new SoapboxPollListModel(activity, entry, activity.getManagerProvider(), listener, inflater, imageLoader);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_POLL;
    }


    /**
     * Adds the spinner and the options container to the base soapbox views; the container's
     * children are replaced on every bind.
     */
    public static class PollViewHolder extends BaseSoapboxViewHolder {

        public ProgressBar pollProgressBar;
        public ViewGroup pollOptionsContainer;


        public PollViewHolder(View itemView) {
            super(itemView);
            pollProgressBar = itemView.findViewById(R.id.progress_poll);
            pollOptionsContainer = itemView.findViewById(R.id.container_poll_options);
        }


    }

}
