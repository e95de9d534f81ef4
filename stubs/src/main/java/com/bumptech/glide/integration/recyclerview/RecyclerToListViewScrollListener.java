// Stand-in for Glide 3's recyclerview-integration RecyclerToListViewScrollListener: passes a RecyclerView's scroll on to an AbsListView.OnScrollListener.
package com.bumptech.glide.integration.recyclerview;

import android.widget.AbsListView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerToListViewScrollListener extends RecyclerView.OnScrollListener {
    private final AbsListView.OnScrollListener scrollListener;
    private int lastFirstVisible = -1;
    private int lastVisibleCount = -1;
    private int lastItemCount = -1;

    public RecyclerToListViewScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        int listViewState;
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            listViewState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
        } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
            listViewState = AbsListView.OnScrollListener.SCROLL_STATE_FLING;
        } else {
            // Other states become idle here, whereas Glide's listener reports them as its
            // UNKNOWN_SCROLL_STATE, which this stub lacks.
            listViewState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
        }
        scrollListener.onScrollStateChanged(null, listViewState);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        int visibleCount = Math.abs(firstVisible - layoutManager.findLastVisibleItemPosition());
        // A null adapter counts as zero items here, while Glide's listener reads the count without
        // this check.
        int itemCount = recyclerView.getAdapter() != null ? recyclerView.getAdapter().getItemCount() : 0;

        if (firstVisible != lastFirstVisible || visibleCount != lastVisibleCount || itemCount != lastItemCount) {
            scrollListener.onScroll(null, firstVisible, visibleCount, itemCount);
            lastFirstVisible = firstVisible;
            lastVisibleCount = visibleCount;
            lastItemCount = itemCount;
        }
    }
}
