package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import com.elnovik.utilities.Constants;

/**
 * Bottom row of the item view header (e.g. the comment count above the comments).
 */
public class BottomItemViewHeaderModel extends SimpleTextModel {

    public BottomItemViewHeaderModel(Context context, TextProvider model) {
        super(context, model);
    }

    /**
     * Text and binding come from SimpleTextModel. Only the view type differs.
     */
    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEMVIEW_HEADER_BOTTOM;
    }
}
