/*
 * Binds text from a TextProvider into a single preview text view and hides the view when the text
 * is empty. On each bind the font size is recomputed from the medium text dimension plus a user
 * offset kept in shared preferences, so a changed setting takes effect on the next bind.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.font.TextViewPlus;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.SharedPreference;

public class SimplePreviewTextModel extends RecyclerViewModel<TextProvider, SimplePreviewTextModel.ViewHolder> {

    public SimplePreviewTextModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The size is set on every bind, before the text, so a rebind picks up the current
        // preference.
        updateTextSize(holder);
        CharSequence text = model.provide();
        if (TextUtils.isEmpty(text)) {
            holder.textView.setVisibility(View.GONE);
        } else {
            holder.textView.setVisibility(View.VISIBLE);
            CharSequence html = CommonUtilities.trim(CommonUtilities.safeMark(text.toString()));
            holder.textView.setText(html);
        }
    }

    private void updateTextSize(ViewHolder holder) {
        // The stored offset is in sp and defaults to 0, which leaves the dimension's size
        // unchanged.
        int defaultSp = SharedPreference.readInteger("font_size_item", 0);
        float spS = context.getResources().getDimensionPixelSize(R.dimen.text_size_medium);
        // For example, a medium dimension that converts to 14 sp, with a stored offset of 2, gives
        // 16 sp.
        spS = CommonUtilities.pixelsToSp(context, spS) + defaultSp;
        if (holder.textView != null) {
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, spS);
        }
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_SIMPLE_PREVIEW_TEXT;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final TextViewPlus textView;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            textView = (TextViewPlus) itemLayoutView.findViewById(R.id.textViewArticleDesc);
        }
    }
}
