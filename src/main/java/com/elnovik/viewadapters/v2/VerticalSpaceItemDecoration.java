/*
 * Adds a fixed gap above every list item except the one at adapter position 0, so spacing sits
 * only between rows. An optional supervisor can refuse the gap for single positions; those rows
 * get the base class's zero offsets instead.
 */
package com.elnovik.viewadapters.v2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    protected final int spaceHeight;
    private SpaceItemDecorationSupervisor supervisor;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight) {
        this(verticalSpaceHeight, null);
    }

    public VerticalSpaceItemDecoration(int verticalSpaceHeight, SpaceItemDecorationSupervisor supervisor) {
        this.spaceHeight = verticalSpaceHeight;
        this.supervisor = supervisor;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (supervisor != null && !supervisor.isSpaceAllowed(parent.getChildAdapterPosition(view))) {
            super.getItemOffsets(outRect, view, parent, state);
            return;
        }

        // Only top is set, so n rows get n-1 gaps; e.g. with spaceHeight 8 and three rows, the
        // rows at positions 1 and 2 each get 8, adding 16 in all.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = spaceHeight;
        }
    }

    public interface SpaceItemDecorationSupervisor {
        boolean isSpaceAllowed(int childPosition);
    }
}
