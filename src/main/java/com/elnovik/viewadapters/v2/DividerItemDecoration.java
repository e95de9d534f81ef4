/*
 * Draws a divider between list rows, using the theme's list divider drawable. getItemOffsets opens
 * a gap above every row except the one at adapter position 0. onDraw paints the drawable into that
 * gap, across the width inside the list's horizontal padding. With no divider drawable in the
 * theme, both methods do nothing.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;

    public DividerItemDecoration(Context context) {
        // The attributes are read once here and the TypedArray is recycled at once, so the
        // drawable is the only state kept.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The gap is as tall as the drawable's intrinsic height; the first row gets no gap, so
        // nothing is drawn above the list's top.
        if (divider != null && parent.getChildAdapterPosition(view) != 0) {
            outRect.top = divider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == 0) {
                continue;
            }
            // The divider ends where the child's top margin begins. For example, a child top of
            // 100, a top margin of 4 and a divider height of 2 give bounds from 94 to 96.
            int bottom = child.getTop() - ((RecyclerView.LayoutParams) child.getLayoutParams()).topMargin;
            int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
