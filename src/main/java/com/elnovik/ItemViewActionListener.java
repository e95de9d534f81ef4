package com.elnovik;

/**
 * Implemented by the activity paging the item view fragments
 */
public interface ItemViewActionListener {

    /**
     * @return index of the page shown
     */
    int currentPagerIndex();
}
