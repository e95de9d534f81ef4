/*
 * Lists the user's read-later items from ItemMetaDataDbAdapter as clusters, using the list,
 * adapter and empty-state helpers inherited from BasicFragment. The list is reloaded on resume and
 * whenever the fragment is unhidden. When an item is unsaved it is removed from the adapter, and
 * the empty state appears once the last item is gone.
 */
package com.elnovik.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.elnovik.R;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.viewadapters.ArticleOptionsListener;

import java.util.ArrayList;
import java.util.List;

public class SavedItemsFragment extends BasicFragment implements ArticleOptionsListener.OnReadLaterChangedListener {


    public SavedItemsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        adapter = null;
        initViews(rootView, null);
        // Pull-to-refresh is off; onResume and onHiddenChanged reload the list instead.
        mSwipeToRefresh.setEnabled(false);
        resizeFont();
        // Reapplies the inherited isVisible flag so the perspectives are hidden if the page is
        // already visible.
        setUserVisibleHint(isVisible);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume so items saved elsewhere show up.
        fetchData();
    }

    @Override
    public void refresh(boolean refreshAll) {
        super.refresh(refreshAll);
    }

    @Override
    public String getEmptyTextTitle() {
        return getString(R.string.no_results_read_later);
    }

    @Override
    public String getEmptyTextSubtitle() {
        return "";
    }

    @Override
    public Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(getActivity(), R.drawable.ic_saved_empty_state);
    }

    @Override
    public void fetchData() {
        List<Clusters> allClusters = new ArrayList<>();
        ItemMetaDataDbAdapter itemMetaDataDbAdapter = ItemMetaDataDbAdapter.getInstance(getActivity());
        List<RelatedItems> readLaterItems = itemMetaDataDbAdapter.getReadLaterItems();
        // A null or empty result shows the empty state instead.
        if (readLaterItems != null && readLaterItems.size() > 0) {
            for (RelatedItems item : readLaterItems) {
                // An item with no cluster is wrapped in a new Clusters that holds only this item.
                if (item.clusters == null) {
                    item.clusters = new Clusters();
                    item.clusters.getRelatedItems().add(item);
                }
                // Tells the cluster to show this item by its id.
                item.clusters.setItemToShow(item.getItemID());
                allClusters.add(item.clusters);
            }
            hideEmptyText();
            recyclerView.setVisibility(View.VISIBLE);
            showClusterData(allClusters, true);
            // The listener is attached after showClusterData, so it goes on the adapter now in
            // use.
            adapter.setOnReadLaterChangedListener(this);
        } else {
            showEmptyText();
        }
        // Records the cluster count, which is 0 when nothing is saved.
        setupFlurryEvent(allClusters.size());
    }

    @Override
    public void onChanged(boolean saved, long itemId) {
        // Only unsaving is handled; a save event leaves the list unchanged.
        if (!saved) {

            adapter.removeRelatedItem(itemId);
            if (adapter.getItemCount() == 0) {
                showEmptyText();
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (activity != null) {
                activity.hidePerspectives();
            }
            fetchData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the perspectives only when the page is visible and the activity reference is set.
        if ((isVisibleToUser && activity != null)) {
            activity.hidePerspectives();
        }
    }
}
