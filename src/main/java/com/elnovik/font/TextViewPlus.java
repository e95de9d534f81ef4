/*
 * Extends TextView with one runtime hook that loads a typeface from an asset path; a failure is
 * only logged.
 */
package com.elnovik.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elnovik.utilities.LogUtils;

/**
 * TextView whose typeface can be set from a font file in the assets.
 */
public class TextViewPlus extends TextView {
    private static final String TAG = "TextViewPlus";

    public TextViewPlus(Context context) {
        super(context);
    }

    public TextViewPlus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomFont(Context ctx, String asset) {
        // Typeface.createFromAsset throws when the asset is missing or is not a readable font. The
        // exception is logged with the asset path, and the view keeps its current typeface instead
        // of failing.
        try {
            setTypeface(Typeface.createFromAsset(ctx.getAssets(), asset));
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "Could not get typeface " + asset + ": " + e.getMessage());
        }
    }
}
