/*
 * Renders a text post in the soapbox list, showing a trimmed preview of its body under the base
 * soapbox views. The create factory trims the preview, title and body on the passed entry in place
 * before building the model. onBindViewHolder lets the base class bind first, then shows or hides
 * the body view. Item identity is the entry's ID checked with the same model and view type, and
 * posts add no extras.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.di.ManagersProvider;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxPost;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;

import java.util.ArrayList;

public class SoapboxPostListModel extends BaseSoapboxListModel<SoapboxPost, SoapboxPostListModel.PostViewHolder> {

    public SoapboxPostListModel(Context context, SoapboxViewModel<SoapboxPost> model, ManagersProvider managerProvider,
                                SoapboxActionListener listener, ImageLoader imageLoader) {
        super(context, model, listener, managerProvider, imageLoader);
    }

    @Override
    public void onBindViewHolder(final PostViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // An empty or null preview hides the body view, so a recycled row does not keep an older
        // post's text.
        if (!TextUtils.isEmpty(model.entry.previewText)) {
            holder.body.setText(getPreviewText());
            holder.body.setVisibility(View.VISIBLE);
        } else {
            holder.body.setVisibility(View.GONE);
        }
    }

    /**
     * Overrides the base with an empty body and does not call super, so post rows get no extras at
     * all.
     */
    @Override
    protected void appendExtras(ArrayList<String> extras) {

    }

    private Spannable getPreviewText() {
        // UIUtils.trimToReadMore turns the preview into a Spannable, using the context for its
        // resources.
        return UIUtils.trimToReadMore(model.entry.getPreviewText(), context);
    }

    @Override
    public boolean isSameItem(RecyclerViewModel o) {
        return isSameModelAndViewType(o) && model.entry.getID() == o.getItemId();
    }

    /**
     * Defers entirely to the base comparison.
     */
    @Override
    public boolean isSameContent(RecyclerViewModel o) {
        return super.isSameContent(o);
    }

    /**
     * The trims change the caller's entry object itself, so later readers of that entry see
     * trimmed text; null and empty fields are left as they are.
     */
    public static SoapboxPostListModel create(BaseActivity activity, SoapboxViewModel<SoapboxPost> entry,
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

        return new SoapboxPostListModel(activity, entry, activity.getManagerProvider(), listener, imageLoader);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SOAPBOX_POST;
    }

    @Override
    public long getItemId() {
        return model.entry.getID();
    }

    /**
     * Adds the body text view to the base soapbox views.
     */
    public static class PostViewHolder extends BaseSoapboxViewHolder {

        public TextView body;

        public PostViewHolder(View itemView) {
            super(itemView);
            body = itemView.findViewById(R.id.text_body);
        }

    }
}
