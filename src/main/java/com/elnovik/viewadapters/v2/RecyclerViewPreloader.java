package com.elnovik.viewadapters.v2;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.integration.recyclerview.RecyclerToListViewScrollListener;

/**
 * Adapts Glide's ListPreloader, which works from ListView scroll callbacks, to RecyclerView by
 * forwarding scroll events through RecyclerToListViewScrollListener.
 */
public final class RecyclerViewPreloader<T> extends RecyclerView.OnScrollListener {

    private final RecyclerToListViewScrollListener recyclerScrollListener;

    /**
     * Constructor for RecyclerViewPreloader.
     *
     * @param preloadModelProvider   The interface that will receive preload callbacks.
     * @param preloadDimensionProvider  The interface that provides the sizes to preload.
     * @param maxPreload             The maximum number of items to preload.
     */
    @SuppressWarnings("deprecation")
    public RecyclerViewPreloader(ListPreloader.PreloadModelProvider<T> preloadModelProvider,
                                 ListPreloader.PreloadSizeProvider<T> preloadDimensionProvider, int maxPreload) {
        super();
        final ListPreloader<T> listPreloader = new ListPreloader<>(preloadModelProvider,
                preloadDimensionProvider, maxPreload);
        recyclerScrollListener = new RecyclerToListViewScrollListener(listPreloader);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // Only onScrolled is forwarded; scroll-state changes are not passed on, so preloading
        // follows scroll movement alone.
        recyclerScrollListener.onScrolled(recyclerView, dx, dy);
    }

}
