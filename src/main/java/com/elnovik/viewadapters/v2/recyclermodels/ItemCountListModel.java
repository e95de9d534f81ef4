/*
 * Text row built from a TextProvider through SimpleTextModel and listed under the ITEM_COUNT view
 * type.
 */
package com.elnovik.viewadapters.v2.recyclermodels;

import android.content.Context;

import com.elnovik.utilities.Constants;

public class ItemCountListModel extends SimpleTextModel {

    public ItemCountListModel(Context context, TextProvider model) {
        super(context, model);
    }

    @Override
    public int getItemType() {
        return Constants.ViewTypes.ITEM_COUNT;
    }
}
