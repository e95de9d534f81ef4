/*
 * Binds an automatically suggested answer row that has three states: searching while isLoading is
 * set, not found when the answer id is not positive, and found, which shows a link preview with
 * accept and remove actions. Accept and remove share one click handler: it hides both actions,
 * marks the row as engaged so later binds keep them hidden, and reports the choice to the action
 * listener. The state changes only when setLoading is called and the row is bound again. Rows
 * match by answer id, and content counts as unchanged while the body is equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.OpenGraphModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

public class SoapboxAutoAnswerListModel extends BaseSoapboxListModel<SoapboxAnswer, SoapboxAutoAnswerListModel.ViewHolder> {

    /**
     * Read only at bind time; changed through setLoading.
     */
    public boolean isLoading;
    /**
     * Set when the user presses accept or remove and never cleared in this class, so the actions
     * stay hidden on later binds of this row.
     */
    boolean wasEngaged;

    public SoapboxAutoAnswerListModel(Context context, ManagersProvider provider, SoapboxActionListener soapboxActionListener,
                                      SoapboxAnswer autoAnswer, ImageLoader imageLoader) {
        // The answer is wrapped in a SoapboxViewModel so the shared soapbox base binding can use
        // it.
        super(context, SoapboxViewModel.create(autoAnswer), soapboxActionListener, provider, imageLoader);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (isLoading) {
            holder.body.setVisibility(View.VISIBLE);
            holder.body.setText(context.getString(R.string.auto_answer_body_searching));
            setAnswerActionsVisibility(holder, View.GONE);
            holder.progressBar.setVisibility(View.VISIBLE);
            hideActions(holder);
        } else {
            // An answer id of 0 or below means the search found nothing; the row is then shown
            // with the info text and its container disabled.
            if (model.entry.answerID <= 0) {
                holder.body.setVisibility(View.VISIBLE);
                holder.visibilityInfo.setVisibility(View.VISIBLE);
                holder.body.setText(context.getString(R.string.auto_answer_not_found));
                holder.container.setEnabled(false);
            } else {
                holder.visibilityInfo.setVisibility(View.GONE);
                holder.container.setEnabled(true);
                setAnswerActionsVisibility(holder, View.VISIBLE);
                // The actions are first made visible and then hidden again if the row was engaged,
                // so a recycled holder is reset in both cases.
                if (wasEngaged) {
                    setAnswerActionsVisibility(holder, View.GONE);
                }
                holder.body.setVisibility(View.GONE);
                showActions(holder);
                // Without preview extras, a preview is built from the body: the body serves as
                // both title and URL, and the thumbnail is the YouTube image for the video id
                // extracted from the body.
                if (model.entry.extras == null) {
                    OpenGraphModel openGraphModel = new OpenGraphModel();
                    openGraphModel.title = model.entry.getBody();
                    openGraphModel.url = model.entry.getBody();
                    openGraphModel.image = ImageLoader.getYoutubeImageUrl(CommonUtilities.extractYoutubeVideoID(model.entry.getBody()));
                    bindingHelper.bindOpenGraphModel(openGraphModel, holder);
                } else {
                    bindingHelper.bindOpenGraphModel(model.entry.extras, holder);
                }
            }

            // Runs in both the not-found and found states, which ends the searching indicator.
            holder.progressBar.setVisibility(View.GONE);
        }

        UIUtils.tintDrawables(holder.acceptAnswer, ContextCompat.getColor(context, R.color.green));
        UIUtils.tintDrawables(holder.removeAnswer, ContextCompat.getColor(context, R.color.red));
        // One listener serves both buttons; the clicked view's id tells accept from remove.
        final View.OnClickListener listener = v -> {
            setAnswerActionsVisibility(holder, View.GONE);
            // wasEngaged is set even when no action listener is attached.
            wasEngaged = true;
            if (this.listener != null) {
                boolean isAdded = v.getId() == R.id.text_accept_answer;
                if (isAdded) {
                    // Accepting hides the info line; removing leaves it as it is.
                    holder.visibilityInfo.setVisibility(View.GONE);
                }
                this.listener.onAutoAnswerStateChanged(model.entry, isAdded);
            }
        };
        holder.acceptAnswer.setOnClickListener(listener);
        holder.removeAnswer.setOnClickListener(listener);
        if (holder.expand != null) {
            holder.expand.setVisibility(View.GONE);
        }
    }

    /**
     * Accept, remove and the divider between them always change visibility together.
     */
    private void setAnswerActionsVisibility(ViewHolder holder, int visibility) {
        holder.acceptAnswer.setVisibility(visibility);
        holder.removeAnswer.setVisibility(visibility);
        holder.acceptDivider.setVisibility(visibility);
    }

    /**
     * Declared to return the base list-model type, so callers see the row only as a
     * BaseSoapboxListModel.
     */
    public static BaseSoapboxListModel<SoapboxAnswer, ViewHolder> create(Context context,
                                                                         SoapboxAnswer autoAnswer,
                                                                         ManagersProvider managersProvider,
                                                                         SoapboxActionListener soapboxActionListener,
                                                                         ImageLoader imageLoader) {
        return new SoapboxAutoAnswerListModel(context, managersProvider, soapboxActionListener, autoAnswer, imageLoader);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        if (!this.isSameModelAndViewType(otherModel)) {
            return false;
        }
        // The view-type check ensures the other row uses SOAPBOX_AUTO_ANSWER, the type this class
        // returns, before the cast.
        SoapboxAutoAnswerListModel other = (SoapboxAutoAnswerListModel) otherModel;
        return (model.entry.getID() == other.model.entry.getID());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        if (!this.isSameModelAndViewType(otherModel)) {
            return false;
        }
        SoapboxAutoAnswerListModel other = (SoapboxAutoAnswerListModel) otherModel;
        return model.entry.getBody().equals(other.model.entry.getBody());
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_AUTO_ANSWER;
    }

    public static class ViewHolder extends BaseSoapboxViewHolder {

        public ProgressBar progressBar;
        public TextView body;
        public TextView visibilityInfo;
        public TextView acceptAnswer;
        public TextView removeAnswer;
        public View acceptDivider;

        public ViewHolder(View item) {
            super(item);
            this.progressBar = (ProgressBar) item.findViewById(R.id.progress_bar);
            this.body = (TextView) item.findViewById(R.id.text_body);
            this.visibilityInfo = (TextView) item.findViewById(R.id.text_visibility_info);
            this.acceptAnswer = (TextView) item.findViewById(R.id.text_accept_answer);
            this.removeAnswer = (TextView) item.findViewById(R.id.text_remove_answer);
            this.acceptDivider = item.findViewById(R.id.accept_divider);
        }
    }
}
