/*
 * Wires a RecyclerView to an adapter, a layout manager and a vertical spacing decoration, then
 * lets callers pass model lists to that adapter and toggle the spacing. The nested builder
 * collects optional parts, fills in defaults in build, and hands the finished pieces to a new
 * bundle. The bundle keeps the same adapter and decoration instances the RecyclerView uses, so
 * later calls act on what is on screen.
 */
package com.elnovik.utilities;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.List;

public class FeedBundle {
    private BaseRecyclerViewAdapter baseAdapter;
    private VerticalSpaceItemDecoration spaceDecoration;
    private RecyclerView recyclerView;

    /**
     * Hands the list straight to the adapter. The bundle must come from the builder, since one
     * made any other way has a null adapter.
     */
    public void setModels(List<RecyclerViewModel> models) {
        baseAdapter.setModels(models);
    }

    public BaseRecyclerViewAdapter getAdapter() {
        return baseAdapter;
    }

    /**
     * Removing the decoration before adding it again keeps it from stacking: two calls with space
     * true still leave one instance, and space false just drops it. Without a RecyclerView nothing
     * changes.
     */
    public void setDecorations(boolean space, boolean divider) {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spaceDecoration);
            if (space) {
                recyclerView.addItemDecoration(spaceDecoration);
            }
        }
    }

    public void addModels(List<RecyclerViewModel> models) {
        baseAdapter.addModels(models);
    }

    public static final class Builder {
        private Context context;
        private BaseRecyclerViewAdapter baseAdapter;
        private VerticalSpaceItemDecoration spaceDecoration;
        private RecyclerView recyclerView;
        private EmptyViewData emptyViewData;
        private RecyclerView.LayoutManager layoutManager;

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder withRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        public Builder withBaseAdapter(BaseRecyclerViewAdapter baseAdapter) {
            this.baseAdapter = baseAdapter;
            return this;
        }

        public Builder withEmptyViewData(EmptyViewData emptyViewData) {
            this.emptyViewData = emptyViewData;
            return this;
        }

        public Builder withSpaceDecoration(VerticalSpaceItemDecoration decoration) {
            this.spaceDecoration = decoration;
            return this;
        }

        public Builder withLayoutManager(RecyclerView.LayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        /**
         * The RecyclerView is required, because it supplies the context when none was given and it
         * receives the layout manager and adapter. The context must be settled before the
         * decoration and adapter defaults, because both are built from it.
         */
        public FeedBundle build() {
            FeedBundle content = new FeedBundle();
            if (context == null) {
                context = recyclerView.getContext();
            }
            if (spaceDecoration == null) {
                // The default spacing comes from CommonUtilities.getSizeInDp with 16 and the
                // settled context.
                spaceDecoration = new VerticalSpaceItemDecoration(CommonUtilities.getSizeInDp(context, 16));
            }
            if (baseAdapter == null) {
                baseAdapter = new BaseRecyclerViewAdapter(context);
            }

            content.spaceDecoration = spaceDecoration;
            content.baseAdapter = baseAdapter;
            content.recyclerView = recyclerView;

            if (layoutManager != null) {
                content.recyclerView.setLayoutManager(layoutManager);
            } else {
                // With no manager given, a LinearLayoutManager is used, which lays items out
                // vertically.
                content.recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
            content.recyclerView.setAdapter(baseAdapter);

            // The empty model is set up only when empty-view data was supplied, and only after the
            // adapter is attached.
            if (emptyViewData != null) {
                baseAdapter.initEmptyModel(emptyViewData);
            }

            return content;
        }
    }
}
