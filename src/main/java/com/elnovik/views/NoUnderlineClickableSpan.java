/*
 * Clickable span whose text draws without underline or link color, since super.updateDrawState is
 * never called.
 */
package com.elnovik.views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class NoUnderlineClickableSpan extends ClickableSpan {
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
