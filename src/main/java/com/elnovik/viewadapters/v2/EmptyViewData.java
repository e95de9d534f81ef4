/*
 * Holds the title, subtitle and drawable resource for an empty list state, either resolving string
 * resource IDs through the given Context or storing strings that are already resolved.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;

public class EmptyViewData {
    public String title;
    public String subtitle;
    public int drawablesRes;
    public int color;

    public EmptyViewData(Context context, int titleRes, int drawableRes){
        this(context, titleRes, 0, drawableRes);
    }

    public EmptyViewData(Context context, int titleRes, int subtitleRes, int drawableRes) {
        // A resource ID of 0 skips resolution and leaves that field null, so the three-argument
        // int constructor, which passes 0 as the subtitle, always leaves subtitle null.
        if (titleRes != 0)
            this.title = context.getString(titleRes);
        if (subtitleRes != 0)
            this.subtitle = context.getString(subtitleRes);

        this.drawablesRes = drawableRes;
    }

    /**
     * For the cases when the text is already resolved.
     */
    public EmptyViewData(Context context, String titleRes, String subtitleRes, int drawableRes) {
        this.title = titleRes;
        this.subtitle = subtitleRes;

        this.drawablesRes = drawableRes;
    }

    /**
     * For the cases when only a resolved title is shown.
     */
    public EmptyViewData(Context context, String titleRes, int drawableRes) {
        this.title = titleRes;
        this.drawablesRes = drawableRes;
    }

    public EmptyViewData() {
    }
}
