/*
 * Binds one soapbox answer row. After the base soapbox binding it shows the answer body, its link
 * preview, and a best-answer control whose look and clickability depend on whether the answer is
 * accepted and whether the viewer owns the question. Pressing the control passes the answer and
 * its question id to the action listener. Rows match by answer id, and content counts as unchanged
 * while the body text is equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;

public class SoapboxAnswerListModel extends BaseSoapboxListModel<SoapboxAnswer, SoapboxAnswerListModel.AnswerViewHolder> {

    /**
     * Defaults to false, so the control stays hidden on unaccepted answers until
     * setQuestionOwner(true) is called before binding.
     */
    private boolean isQuestionOwner;

    public SoapboxAnswerListModel(Context context,
                                  SoapboxViewModel<SoapboxAnswer> model,
                                  ManagersProvider managers,
                                  SoapboxActionListener soapboxActionListener,
                                  ImageLoader imageLoader) {
        super(context, model, soapboxActionListener, managers, imageLoader);
    }

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.body.setText(model.entry.getBody());
        bindingHelper.bindOpenGraphModel(model.entry.extras, holder);
        if (holder.bestAnswer != null) {
            // The control starts visible with its label; only the branch for an unaccepted answer
            // and a viewer who does not own the question hides it again.
            holder.bestAnswer.setVisibility(View.VISIBLE);
            holder.bestAnswer.setText(context.getString(R.string.cta_best_answer));
            if (model.entry.isAccepted) {
                // The click listener is cleared because a recycled holder may still carry one from
                // an earlier unaccepted row, so an accepted answer cannot be pressed again.
                holder.bestAnswer.setOnClickListener(null);
                holder.bestAnswer.setTextColor(Color.WHITE);
                holder.bestAnswer.setBackgroundColor(ContextCompat.getColor(context, R.color.best_answer_selected));
            } else {
                holder.bestAnswer.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                holder.bestAnswer.setBackgroundColor(ContextCompat.getColor(context, R.color.best_answer_not_selected));
                if (isQuestionOwner) {
                    holder.bestAnswer.setVisibility(View.VISIBLE);
                    holder.bestAnswer.setOnClickListener(v -> {
                        // When no listener is attached, the press does nothing.
                        if (listener != null) {
                            listener.onBestAnswerPressed(this.model.entry, this.model.entry.questionID);
                        }
                    });
                } else {
                    holder.bestAnswer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Takes the ManagersProvider from the activity, so callers don't have to pass it.
     */
    public static SoapboxAnswerListModel create(BaseActivity context,
                                                SoapboxViewModel<SoapboxAnswer> model,
                                                SoapboxActionListener actionsProvider,
                                                ImageLoader imageLoader) {
        ManagersProvider managersProvider = context.getManagerProvider();
        return new SoapboxAnswerListModel(context, model, managersProvider, actionsProvider, imageLoader);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        // The cast relies on the view-type check: a row that passes it uses the SOAPBOX_ANSWER
        // type, which this class returns.
        return this.isSameModelAndViewType(otherModel)
                && (model.entry.getID() == ((SoapboxAnswerListModel) otherModel).model.entry.getID());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        if (!this.isSameModelAndViewType(otherModel)) {
            return false;
        }
        SoapboxAnswerListModel other = (SoapboxAnswerListModel) otherModel;
        // Only the body is compared; the accepted state is not part of content equality.
        return model.entry.getBody().equals(other.model.entry.getBody());
    }

    public void setQuestionOwner(boolean questionOwner) {
        isQuestionOwner = questionOwner;
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_ANSWER;
    }

    public static class AnswerViewHolder extends BaseSoapboxViewHolder {

        public TextView body;
        public TextView bestAnswer;

        public AnswerViewHolder(View item) {
            super(item);
            this.body = (TextView) item.findViewById(R.id.text_body);
            this.bestAnswer = (TextView) item.findViewById(R.id.action_best_answer);
        }
    }
}
