/*
 * Shows the items of one cluster as a vertical list: either its related articles, or only the
 * related items that have a nonzero video duration. onCreate reads the cluster id, related item id
 * and video flag from the launching intent or from saved state, sets up the list decoration and
 * adapter, then calls fillAdapter. Articles come from a local copy of the cluster when it looks
 * complete, otherwise from a GetSingleClusterTask, and both paths end in showClusters, which turns
 * each related item into its own row. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, refreshes font size and read state.
 */
package com.elnovik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CoverageVideoFeedActivity extends ActionBarFragmentActivity implements SummaryViewAdapter.SummaryClickListener {
    private String TAG = CoverageVideoFeedActivity.class.getCanonicalName();
    private SummaryViewAdapter adapter;
    private RecyclerView.ItemDecoration spaceDecoration;
    private RecyclerView.ItemDecoration dividerDecoration;
    private RecyclerView recyclerView;
    private View footer;
    private PopupWindow popup;
    /**
     * Names of sources loaded from SourceDBAdapter in onCreate; showClusters passes them to
     * filterBlockedSources unless loadAll is set.
     */
    private Set<String> blockedSources;
    private int listMode;
    private int clusterId;
    private long itemId;

    /**
     * The latest remote fetch started by queryArticles; onStop cancels it, and onStop's status
     * check decides whether onResume must rerun it.
     */
    private GetSingleClusterTask task;
    /**
     * Remembers the loadAll flag of the last queryArticles call, so a restarted fetch in onResume
     * uses the same filtering as the interrupted one.
     */
    private boolean taskLoadAll;
    private boolean restartTask;
    /**
     * When set, fillAdapter reads only the local database, showClusters drops items whose
     * durationSeconds is 0, and the blocked-sources footer is never shown.
     */
    private boolean isVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_view);
        listMode = UIUtils.getListMode(this);
        popup = new PopupWindow(this);
        popup.setAnimationStyle(R.style.popupAnimation);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        blockedSources = new HashSet<>(SourceDBAdapter.getInstance(this).getAllSourcesNames());
        // get the cluster id from bundle
        if (savedInstanceState == null) {
            // On first launch the three values come from the intent extras; on recreation they
            // come from the same keys that onSaveInstanceState writes.
            clusterId = getIntent().getExtras().getInt("bundle_cluster_id");
            itemId = getIntent().getExtras().getLong("bundle_rel_item_id");
            isVideo = getIntent().getExtras().getBoolean("bundle_key_is_video");
            setUpActionBarCoverge(getString(R.string.more_sources));
        } else {
            clusterId = savedInstanceState.getInt("bundle_cluster_id");
            isVideo = savedInstanceState.getBoolean("bundle_key_is_video");
            itemId = savedInstanceState.getLong("bundle_rel_item_id");
        }
        // The receiver stays registered from here until onDestroy, so it also gets broadcasts
        // while the activity is stopped.
        IntentFilter intentFilter = new IntentFilter("event_topics_changed");
        intentFilter.addAction("event_font");
        intentFilter.addAction("EVENT_READ_ITEM_CHANGED");
        intentFilter.addAction("EVENT_ITEM_TAGGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
        // The 16 value is converted with getSizeInDp and used as the spacing between list cards.
        int horizontalPadding = CommonUtilities.getSizeInDp(this, 16);
        spaceDecoration = new VerticalSpaceItemDecoration(horizontalPadding);
        dividerDecoration = new DividerItemDecoration(this);
        // List mode 0 gets card spacing and any other mode gets divider lines; the matching remove
        // call ensures only one of the two decorations is applied.
        if (UIUtils.getListMode(this) == 0) {
            recyclerView.addItemDecoration(spaceDecoration);
            recyclerView.removeItemDecoration(dividerDecoration);
        } else {
            recyclerView.removeItemDecoration(spaceDecoration);
            recyclerView.addItemDecoration(dividerDecoration);
        }
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with no clusters; rows are added later through addClusters in
        // showClusters.
        adapter = new SummaryViewAdapter(this, null, this, null, 1);
        recyclerView.setAdapter(adapter);
        // Inflated once with the list as parent for its layout params but not attached; initFooter
        // fills it, and showClusters hands it to the adapter.
        footer = LayoutInflater.from(this).inflate(R.layout.list_footer_blocked_sources, recyclerView, false);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        fillAdapter();
    }


    /**
     * Both paths start in filtered mode (loadAll false), so blocked sources are hidden until the
     * user taps the footer.
     */
    private void fillAdapter() {
        if (isVideo) {
            queryVideos();
        } else {
            queryArticles(false);
        }
    }


    /**
     * Stores loadAll before any work, so onResume can restart an interrupted fetch with the same
     * flag.
     */
    private void queryArticles(final boolean loadAll) {
        taskLoadAll = loadAll;
        // load the cluster from the local database, fetch it remotely if incomplete
        ClusterDBAdapter loader = ClusterDBAdapter.getInstance(this);
        Clusters cluster = loader.getClustersWithId(clusterId);
        // The copy carries id, cluster id, related items, read flags and maxItemsCount; it is what
        // showClusters receives when no remote fetch is needed.
        Clusters localCopy = new Clusters();
        localCopy.setId(cluster.getId());
        localCopy.setClusterId(cluster.clusterID);
        localCopy.relatedItem = cluster.relatedItem;
        localCopy.isClusterRead = cluster.isClusterRead;
        localCopy.maxItemsCount = cluster.maxItemsCount;
        localCopy.isReadLater = cluster.isReadLater;
        LogUtils.LOGI(TAG, "Querying for cluster with id " + clusterId);
        // Fetch remotely when fewer items are stored than maxItemsCount minus the blocked-source
        // count, or when none are stored; the task runs on the thread-pool executor with itemId as
        // its parameter. Example: maxItemsCount 10, 2 blocked, 6 stored gives 6 < 8, so it
        // fetches; with 8 stored the local copy is shown.
        if (localCopy.getRelatedItems().size() < localCopy.maxItemsCount - localCopy.getBlockedSourcesCount() || localCopy.getRelatedItems().isEmpty()) {
            (task = new GetSingleClusterTask(new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onSuccess(Clusters response) {
                    // The task can finish after the activity has been destroyed, so the adapter is
                    // only touched while the activity is still alive.
                    if (!CommonUtilities.isActivityDestroyed(CoverageVideoFeedActivity.this))
                        showClusters(response, loadAll);
                }

                @Override
                public void onError() {
                    // On failure only a snackbar is shown; rows already in the adapter are left as
                    // they are.
                    Snackbar.make(recyclerView, R.string.unknown_error, Snackbar.LENGTH_LONG).show();
                }
            }, this, false)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, itemId);
        } else {
            showClusters(localCopy, loadAll);
        }

    }

    /**
     * Builds one adapter row per related item to show, and adds the blocked-sources footer when
     * filtering removed something from an article list.
     */
    public void showClusters(Clusters initialCluster, boolean loadAll) {
        int id = initialCluster.getId();
        boolean isClusterSeen = initialCluster.isClusterRead;
        long clusterId = initialCluster.getClusterID();
        boolean blockedFilter = false;
        List<RelatedItems> relatedItems;
        if (!loadAll) {
            // The boolean result records whether filtering removed anything, and it later decides
            // whether the footer appears.
            blockedFilter = initialCluster.filterBlockedSources(blockedSources);
            relatedItems = initialCluster.getRelatedItemsFiltered();
        } else {
            relatedItems = initialCluster.getRelatedItems();
        }
        ArrayList<Clusters> initialList = new ArrayList<>();
        // Each row is a new Clusters that shares id, cluster id and read flag and differs only in
        // setItemToShow. Example in video mode: durations 0, 45, 0, 120 give two rows.
        for (RelatedItems item : relatedItems) {
            if (isVideo && item.durationSeconds == 0) {
                continue;
            }

            Clusters cluster = new Clusters();
            cluster.setId(id);
            cluster.setClusterId(clusterId);
            cluster.setClusterRead(isClusterSeen);
            // Every row holds the whole related-items list, not only its own item; getItemViewsIds
            // depends on this when it reads the first row's list.
            cluster.setRelatedItems(relatedItems);
            cluster.setItemToShow(item.itemID);
            initialList.add(cluster);
        }
        adapter.addClusters(initialList);

        // The footer is only for filtered article lists where blocked items were removed; it is
        // set as the loading-completed view before state 2 is passed to onLoadingStateChanged.
        if (blockedFilter && !loadAll && !isVideo) {
            initFooter(initialCluster);
            adapter.setLoadingCompletedView(footer);
            adapter.onLoadingStateChanged(2);
        }
    }

    /**
     * Tapping the footer calls showAllStories. The text uses the singular strings when exactly one
     * source is blocked; otherwise the count is formatted into the top text.
     */
    private void initFooter(Clusters initialCluster) {
        TextView topText = (TextView) footer.findViewById(R.id.top);
        TextView middleText = (TextView) footer.findViewById(R.id.middle);
        footer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAllStories();
            }
        });
        int count = initialCluster.getBlockedSourcesCount();
        if (count == 1) {
            topText.setText(getString(R.string.blocked_footer_top_text_single));
            middleText.setText(getString(R.string.blocked_footer_tap_here_single));
        } else {
            topText.setText(getString(R.string.blocked_footer_top_text, count));
            middleText.setText(getString(R.string.blocked_footer_tap_here));
        }
    }

    /**
     * Removes the existing rows and the footer first, so the unfiltered reload does not append
     * duplicate rows. Because loadAll is true, showClusters will not add the footer again.
     */
    private void showAllStories() {
        adapter.clear();
        adapter.setLoadingCompletedView(null);
        queryArticles(true);
    }

    /**
     * Videos come only from the local database, with no remote fetch.
     */
    private void queryVideos() {
        ClusterDBAdapter loader = ClusterDBAdapter.getInstance(this);
        Clusters cluster = loader.getClustersWithId(clusterId);
        showClusters(cluster, false);
    }


    @Override
    public void changeFont(boolean increase) {
        Intent intent = new Intent("event_font");
        intent.putExtra("font_increase", increase);
        String bundleKey;
        int currentListMode = SharedPreference.readInteger("list_mode", 0);
        if (currentListMode == 1) {
            bundleKey = "font_size_collapsed";
        } else {
            bundleKey = "font_size";
        }
        int currentFontSize = SharedPreference.readInteger(bundleKey, 0);
        if ((increase && currentFontSize > 1)
                || (!increase && currentFontSize < -1)) {
            return;
        }
        SharedPreference.writeInteger(bundleKey, increase ? currentFontSize + 1 : currentFontSize - 1);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (restartTask) {
            restartTask = false;
            queryArticles(taskLoadAll);
        }
        SharedPreference.initializeSourceHitCount();
        updateReadItems();
        String selectedTitle;
        String moreSources = getString(R.string.more_sources);
        if (isVideo) {
            selectedTitle = getString(R.string.videos);
            setUpActionBarCoverge(selectedTitle);
        } else {
            setUpActionBarCoverge(moreSources);

        }

    }


    @Override
    protected void onStop() {
        super.onStop();
        if (task != null) {
            if (task.getStatus() != android.os.AsyncTask.Status.FINISHED) {
                restartTask = true;
            }
            task.cancel(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("bundle_cluster_id", clusterId);
        outState.putBoolean("bundle_key_is_video", isVideo);
        outState.putLong("bundle_rel_item_id", itemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        clusterId = savedInstanceState.getInt("bundle_cluster_id");
        isVideo = savedInstanceState.getBoolean("bundle_key_is_video");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        if (itemId == R.id.actionFontSize) {
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow();
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }


    /**
     * Popup window for changing font size
     */
    protected void showPopupWindow() {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        LinearLayout popupRightLayout = (LinearLayout) this.findViewById(R.id.popupRight);
        View popupView = layoutInflater.inflate(R.layout.font_popup_layout, popupRightLayout);
        ImageView imgFontMinus = (ImageView) popupView.findViewById(R.id.imgFontMinus);
        ImageView imgFontPlus = (ImageView) popupView.findViewById(R.id.imgFontPlus);
        TypedArray tv = getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Button height is the theme's action bar height minus 16 dp and width is 35 dp. Example:
        // a 56 dp action bar gives 40 dp tall buttons. The TypedArray is recycled once the
        // dimension has been read.
        int actionBarHeight = ((int) tv.getDimension(0, 0) - CommonUtilities.getSizeInDp(this, 16));
        tv.recycle();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), actionBarHeight);
        imgFontMinus.setLayoutParams(layoutParams);
        layoutParams = new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp(this, 35), actionBarHeight);
        imgFontPlus.setLayoutParams(layoutParams);
        setFontOnClickListeners(popupView);
        popup.setContentView(popupView);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        // The popup is shown anchored at the top right of the window, 25 dp down from the top.
        popup.showAtLocation(popupView, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(this, 25));

    }

    /**
     * Receiver for font size, read state and item tagging broadcasts
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are checked one by one rather than in an else chain, so
            // EVENT_READ_ITEM_CHANGED runs both of the next two blocks and refreshes read state
            // twice.
            if (intent.getAction().equals("event_font")) {
                if (adapter != null)
                    adapter.updateFontSize();
            }

            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED")) {
                List<Long> unreadItems = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadLaterItemsIds();
                HashMap unreadClusters = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadClusterMap();
                if (adapter != null) {
                    adapter.updateReadItems(unreadItems, unreadClusters);
                }
            }

            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") || intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                LogUtils.LOGI(TAG, "New event : read state changed");
                updateReadItems();
                // -1 stands for an absent itemID extra, and in that case the visible rows are not
                // rebound.
                long itemID = intent.getLongExtra("itemID", -1);
                if (adapter != null && itemID != -1) {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                }
            }
        }
    };

    /**
     * Loads the read-later item ids and the read-cluster map from ItemMetaDataDbAdapter and passes
     * both to the adapter; it does nothing until onCreate has created the adapter.
     */
    private void updateReadItems() {
        if (adapter != null) {
            List<Long> readLaterItemsIds = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadLaterItemsIds();
            HashMap unreadClusters = ItemMetaDataDbAdapter.getInstance(CoverageVideoFeedActivity.this).getReadClusterMap();
            if (adapter != null) {
                adapter.updateReadItems(readLaterItemsIds, unreadClusters);
            }
        }
    }


    @Override
    public void onRelatedItemLongClickListener(RelatedItems relatedItem, Clusters cluster) {
    }

    @Override
    public void onRelatedItemClicked(RelatedItems relatedItem, Clusters cluster) {
        CommonUtilities.onRelatedItemClicked(this, relatedItem, cluster, getItemViewsIds(), adapter.isShowingCluster());

    }

    @Override
    public void onLatestCommentClick(RelatedItems latestCommentRelatedItem, long commentId) {
        CommonUtilities.startItemViewActivity(this, latestCommentRelatedItem, commentId, getItemViewsIds(), adapter.isShowingCluster());
    }

    /**
     * Reads the first row's related items, which showClusters gives every row, keeps the non-video
     * ones and copies their ids into a long array. Example: article A, video B, article C gives
     * [A, C].
     */
    public long[] getItemViewsIds() {
        List<Long> totalItemIds = new ArrayList<>();
        long[] ids;
        List<Clusters> clusterses = adapter.getClusters();
        List<RelatedItems> itemsInCluster = clusterses.get(0).getRelatedItems();
        for (int i = 0; i < itemsInCluster.size(); i++) {
            if (!itemsInCluster.get(i).isVideo()) {
                totalItemIds.add(itemsInCluster.get(i).getItemID());
            }
        }
        ids = new long[totalItemIds.size()];
        Iterator<Long> iterator = totalItemIds.iterator();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = iterator.next();
        }
        return ids;
    }
}
