/*
 * Catches whatever rows other delegates don't take and renders each as a bare, empty View under
 * the single view type VIEW_TYPE_EMPTY; binding does nothing.
 */
package com.elnovik.viewadapters.v2.delegators;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.viewadapters.v2.AdapterDelegate;

import java.util.Collections;
import java.util.List;

/**
 * Fallback delegate, always return true
 */
public class FallbackAdapterDelegate<T> implements AdapterDelegate<T> {

    private final Context context;

    private List<Integer> viewTypes;

    public FallbackAdapterDelegate(Context context) {
        this.context = context;
        viewTypes = Collections.singletonList(VIEW_TYPE_EMPTY);
    }

    @Override
    public boolean isForViewType(T items, int position) {
        // Ignores item and position, so wherever this delegate is consulted it claims the row.
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A plain View with no content, so the row takes no visible space of its own.
        return new FallbackViewHolder(new View(context));
    }

    @Override
    public void onBindViewHolder(T items, int position, RecyclerView.ViewHolder holder) {

    }

    @Override
    public int getViewType(T items, int position) {
        return VIEW_TYPE_EMPTY;
    }

    @Override
    public List<Integer> getSupportedViewTypes() {
        return viewTypes;
    }

    /**
     * Negative, so it differs from the positive ids 1 to 4 used by ClusterAdapterDelegate.
     */
    public static final int VIEW_TYPE_EMPTY = -1;

    public class FallbackViewHolder extends RecyclerView.ViewHolder {

        public FallbackViewHolder(View itemView) {
            super(itemView);
        }
    }
}
