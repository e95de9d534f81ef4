/*
 * Binds TextProvider text, parsed as HTML, into a row whose root is a plain TextView and whose
 * look is configured through setters before binding. Colour, size, padding and linking are stored
 * on the model and applied on every bind. Sentinel values mean the view's own setting is kept. Two
 * rows are the same item and the same content only when both provide non-empty, equal text.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;

public class SimpleTextModel extends RecyclerViewModel<TextProvider, SimpleTextModel.ViewHolder> {
    /**
     * -1 leaves the background alone; any other value is used as a colour resource id.
     */
    private int backgroundColor = -1;
    private int paddingTop = 0;
    private int paddingSides = 0;
    private int paddingBottom = 0;
    /**
     * -1 keeps the view's current text size; any other value is applied in sp.
     */
    private float textSize = -1;
    /**
     * 0 means no colour override; any other value is used as a colour resource id.
     */
    private int textColor;
    private boolean supportsLinks;

    public SimpleTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (textColor != 0) {
            holder.textView.setTextColor(ContextCompat.getColor(context, textColor));
        }
        if (backgroundColor != -1) {
            holder.textView.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));
        }
        // Padding is applied on every bind, so sides that were never set reset to 0 on a recycled
        // view.
        holder.textView.setPadding(paddingSides, paddingTop, paddingSides, paddingBottom);
        if (textSize != -1) {
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        }
        CharSequence text = model.provide();
        if (TextUtils.isEmpty(text)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            // The auto-link mask is set in both branches because a recycled view may still carry
            // the previous row's mask.
            if (supportsLinks) {
                holder.textView.setAutoLinkMask(Linkify.WEB_URLS);
            } else {
                holder.textView.setAutoLinkMask(0);
            }
            holder.textView.setVisibility(View.VISIBLE);
            CharSequence html = CommonUtilities.trim(Html.fromHtml(text.toString()));
            holder.textView.setText(html);
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel otherModel) {
        if (!isSameModelAndViewType(otherModel)) {
            return false;
        }
        TextProvider otherProvider = (TextProvider) otherModel.getModel();
        // If either side's text is empty the result is false, so two blank rows never match.
        if (TextUtils.isEmpty(this.model.provide()) || TextUtils.isEmpty(otherProvider.provide())) {
            return false;
        }
        return getModel().provide().equals(otherProvider.provide());
    }

    @Override
    public boolean isSameContent(RecyclerViewModel otherModel) {
        if (!isSameModelAndViewType(otherModel)) {
            return false;
        }
        TextProvider otherProvider = (TextProvider) otherModel.getModel();
        if (TextUtils.isEmpty(this.model.provide()) || TextUtils.isEmpty(otherProvider.provide())) {
            return false;
        }
        return getModel().provide().equals(otherProvider.provide());
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.SIMPLE_TEXT;
    }

    public void setPadding(int padding) {
        // Sets all four sides; paddingSides covers both left and right.
        this.paddingBottom = this.paddingTop = this.paddingSides = padding;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setTopPadding(int padding) {
        this.paddingTop = padding;
    }

    public void setBottomPadding(int padding) {
        this.paddingBottom = padding;
    }

    public void setSidePadding(int padding) {
        this.paddingSides = padding;
    }

    /**
     * When true, web URLs in the bound text become links from the next bind on.
     */
    public void supportsLink(boolean supportsLinks) {
        this.supportsLinks = supportsLinks;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textView = (TextView) itemLayoutView;
        }
    }
}
