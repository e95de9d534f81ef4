/*
 * Binds a placeholder row for a list with nothing else to show: a title, an optional HTML
 * subtitle, an optional icon above the title and an optional text and icon color. Two placeholders
 * count as the same item, and as the same content, only when both titles are non-empty and equal.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;

public class EmptyViewModel extends RecyclerViewModel<EmptyViewData, EmptyViewModel.ViewHolder> {
    public EmptyViewModel(Context context, EmptyViewData emptyViewData) {
        super(context, emptyViewData);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        holder.title.setText(model.title);

        // The subtitle is parsed as HTML and set only when it is non-empty.
        if (!TextUtils.isEmpty(model.subtitle)) {
            holder.subtitle.setText(UIUtils.fromHtml(model.subtitle));
        }

        // Zero means no icon. Otherwise the drawable sits above the title, with padding computed
        // by getSizeInDp from 32.
        if (model.drawablesRes != 0) {
            Drawable icon = ContextCompat.getDrawable(context, model.drawablesRes);
            holder.title.setCompoundDrawablesWithIntrinsicBounds(null,
                    icon,
                    null,
                    null);
            holder.title.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(context,
                    32));
        }

        // Zero keeps the layout's colors. Otherwise the title, the subtitle and the title's icon
        // all take this color.
        if (model.color != 0) {
            holder.title.setTextColor(model.color);
            holder.subtitle.setTextColor(model.color);
            UIUtils.tintDrawables(holder.title, model.color);
        }
    }

    @Override
    public boolean isSameItem(RecyclerViewModel other) {
        if (!isSameModelAndViewType(other)) return false;

        EmptyViewData otherData = ((EmptyViewData) other.getModel());

        // An empty title on either side means no match, so untitled placeholders are always
        // treated as different items.
        if (TextUtils.isEmpty(model.title) || TextUtils.isEmpty(otherData.title)) {
            return false;
        }

        return getModel().title.equals(otherData.title);
    }

    @Override
    public boolean isSameContent(RecyclerViewModel other) {
        if (!isSameModelAndViewType(other)) return false;

        // Content equality reuses the title check. A placeholder whose subtitle, icon or color
        // changed but whose title stayed the same counts as unchanged.
        return isSameItem(other);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.EMPTY_VIEW;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView subtitle;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.text_empty_title);
            subtitle = itemView.findViewById(R.id.text_empty_subtitle);
        }
    }
}
