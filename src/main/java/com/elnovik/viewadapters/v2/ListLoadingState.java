package com.elnovik.viewadapters.v2;

/**
 * Footer state of a paged list: 0 idle, 1 loading, 2 loading completed.
 */
public interface ListLoadingState {
    /**
     * The state is one of 0, 1 or 2, as listed above.
     */
    void onLoadingStateChanged(int state);
}
