/*
 * Adds vertical spacing between RecyclerView items, letting a CustomSpaceSupervisor decide for
 * each adapter position whether custom spacing applies and how to set it. Positions it rejects
 * fall back to the inherited spacing.
 */
package com.elnovik.utilities;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;

public class CustomVerticalSpaceItemDecoration extends VerticalSpaceItemDecoration {
    private CustomSpaceSupervisor supervisor;

    public CustomVerticalSpaceItemDecoration(int verticalSpaceHeight, CustomSpaceSupervisor supervisor) {
        super(verticalSpaceHeight);
        this.supervisor = supervisor;
    }

    @Override
    public void getItemOffsets(android.graphics.Rect outRect, android.view.View view,
                               RecyclerView parent, RecyclerView.State state) {
        // With no supervisor, outRect is left untouched, not even the base class spacing.
        // getChildAdapterPosition may return RecyclerView.NO_POSITION (-1), which is passed on to
        // the supervisor as is.
        if (supervisor != null) {
            //Check supervisor
            if (!supervisor.isSpaceAllowed(parent.getChildAdapterPosition(view))) {
                super.getItemOffsets(outRect, view, parent, state);
                return;
            }

            supervisor.applySpace(spaceHeight, outRect, view, parent);
        }

    }


    public interface CustomSpaceSupervisor extends VerticalSpaceItemDecoration.SpaceItemDecorationSupervisor {


        void applySpace(int spaceHeight, android.graphics.Rect outRect, android.view.View view, RecyclerView parent);
    }

}
