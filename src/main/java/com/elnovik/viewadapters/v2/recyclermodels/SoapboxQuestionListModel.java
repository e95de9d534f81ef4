/*
 * List row for one soapbox question. It extends the shared soapbox row binding with a body
 * preview, an answer-count extra, and an identity based on the entry's ID. create trims the
 * entry's texts in place before it builds the model.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

public class SoapboxQuestionListModel extends BaseSoapboxListModel<SoapboxQuestion, SoapboxQuestionListModel.QuestionViewHolder> {

    public SoapboxQuestionListModel(Context context, SoapboxViewModel<SoapboxQuestion> model, ManagersProvider managerProvider,
                                    SoapboxActionListener listener, ImageLoader imageLoader) {
        super(context, model, listener, managerProvider, imageLoader);
    }

    @Override
    public void onBindViewHolder(final QuestionViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Layouts without a text_body view have no body, and the preview is skipped.
        if (holder.body != null) {
            if (!TextUtils.isEmpty(model.entry.previewText)) {
                holder.body.setText(UIUtils.trimToReadMore(model.entry.previewText, context));
                holder.body.setVisibility(View.VISIBLE);
            } else {
                // Hidden, not left unchanged, so a recycled holder does not keep the previous
                // row's preview.
                holder.body.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void appendExtras(ArrayList<String> extras) {
        // The count is cast to int before it is used both as the number shown and as the plural
        // quantity. For example, 1 gives "1 " followed by the singular form, and 3 gives "3 "
        // followed by the plural form.
        int answers = (int) model.entry.answers;
        extras.add(String.valueOf(answers) + " " + context.getResources().getQuantityString(R.plurals.answers_plurals, answers));
    }

    @Override
    public boolean isSameItem(RecyclerViewModel o) {
        // Two rows match when the base check passes and the other model's item id equals this
        // entry's ID, the same value getItemId returns.
        return isSameModelAndViewType(o) && model.entry.getID() == o.getItemId();
    }

    /**
     * Trims the preview, title and body on the entry object itself, so every holder of that entry
     * sees the trimmed text. Null or empty fields are left as they are.
     */
    public static SoapboxQuestionListModel create(BaseActivity activity, QuestionViewModel entry,
                                                  SoapboxActionListener listener, ImageLoader imageLoader) {
        if (!TextUtils.isEmpty(entry.entry.previewText)) {
            entry.entry.previewText = entry.entry.previewText.trim();
        }
        if (!TextUtils.isEmpty(entry.entry.title)) {
            entry.entry.title = entry.entry.title.trim();
        }
        if (!TextUtils.isEmpty(entry.entry.body)) {
            entry.entry.body = entry.entry.body.trim();
        }
        // The activity serves both as the context and as the source of the manager provider.
        return new SoapboxQuestionListModel(activity, entry, activity.getManagerProvider(), listener, imageLoader);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_QUESTION;
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    public static class QuestionViewHolder extends BaseSoapboxViewHolder {

        public TextView body;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            // Null when the layout has no text_body view; the bind checks for this.
            body = itemView.findViewById(R.id.text_body);
        }
    }
}
