/*
 * Backs a RecyclerView feed whose single items list mixes clusters, grow items, native ads and
 * loading footer views, and creates and binds rows through a delegate manager holding the cluster,
 * ad and grow-item delegates. Clusters arrive through addClusters, which drops IDs already present
 * and then hands the whole list to the grow delegate and the ad consumer before a full refresh.
 * Topic and source filters, and list mode changes, remove every ad and let the consumer place ads
 * again. Loading state changes append or remove a footer view as the last item, and
 * getItemViewType turns that last slot into a footer type. It also feeds Glide's list preloader
 * with the photo of the cluster at a position.
 */
package com.elnovik.viewadapters.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.ListPreloader;
import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.elnovik.database.ClusterDBAdapter;
import com.elnovik.database.SourceDBAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.GrowItem;
import com.elnovik.grow.GrowManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.ArticleOptionsListener;
import com.elnovik.viewadapters.v2.ads.AdAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdItem;
import com.elnovik.viewadapters.v2.delegators.ClusterAdapterDelegate;
import com.elnovik.viewadapters.v2.delegators.GrowItemDelegate;
import com.elnovik.viewadapters.v2.delegators.NativeAdDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SummaryViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ListLoadingState, ListPreloader.PreloadModelProvider<Photo>, AdAdapter {

    private static final String TAG = SummaryViewAdapter.class.getName();
    public static final int MODE_REGULAR = 0;
    public static final int MODE_MORE_SOURCES = 1;
    public static final int MODE_SEARCH = 2;
    /**
     * These two types are returned only for the last position, and onCreateViewHolder builds them
     * from the views given to setLoadingIndicator and setLoadingCompletedView.
     */
    private static final int VIEW_TYPE_LOADING_INDICATOR = 1000;
    private static final int VIEW_TYPE_LOADING_LOADING_COMPLETED = 1001;

    private final List<Object> items;
    private final Context context;
    private final ImageLoader imageLoader;
    private final NativeAdDelegate adDelegate;
    private final ClusterAdapterDelegate clustersDelegate;
    private final AdapterDelegatesManager<Object> adapterDelegatesManager;
    private final GrowItemDelegate growItemDelegate;
    private ArticleOptionsListener.OnReadLaterChangedListener onReadLaterChangedListener;

    private final SummaryAdConsumer consumer;
    private final int mode;

    private final Handler handler;
    /**
     * Read by getItemViewType to decide whether the last row is a footer.
     */
    private int loadingState;
    private View loadingIndicator;
    private View loadingCompletedView;
    /**
     * Keeps an ad from reporting an impression opportunity twice in a row when the same position
     * is attached again.
     */
    private int lastAdPosition;

    public SummaryViewAdapter(Context context, SummaryAdConsumer consumer, SummaryClickListener summaryClickListener, ViewPreloadSizeProvider<Photo> sizeProvider) {
        this(context, consumer, summaryClickListener, sizeProvider, MODE_REGULAR);
    }

    public SummaryViewAdapter(Context context, SummaryAdConsumer consumer, SummaryClickListener summaryClickListener, ViewPreloadSizeProvider<Photo> sizeProvider, int mode) {
        this.context = context;
        items = new ArrayList<>(200);
        imageLoader = new ImageLoader(context);
        this.consumer = consumer;
        this.mode = mode;
        this.handler = new Handler(Looper.getMainLooper());
        adDelegate = new NativeAdDelegate(context);

        growItemDelegate = new GrowItemDelegate(context);
        adapterDelegatesManager = new AdapterDelegatesManager<>(context);
        // onReadLaterChangedListener is still null at this point, and
        // setOnReadLaterChangedListener later passes the real listener to this delegate directly.
        clustersDelegate = new ClusterAdapterDelegate(context, summaryClickListener, onReadLaterChangedListener, sizeProvider, mode);

        adapterDelegatesManager.addDelegate(clustersDelegate);
        adapterDelegatesManager.addDelegate(adDelegate);
        adapterDelegatesManager.addDelegate(growItemDelegate);

        // Runs after the delegates exist, because addGrowItem uses growItemDelegate; in modes
        // other than MODE_REGULAR the grow items are skipped.
        addStaticGrowItems();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer view itself becomes the holder's item view, and if that view was never set,
        // the view type falls through to the delegate manager.
        if (viewType == VIEW_TYPE_LOADING_INDICATOR && loadingIndicator != null) {
            return new SingleViewHolder(loadingIndicator);
        }
        if(viewType == VIEW_TYPE_LOADING_LOADING_COMPLETED && loadingCompletedView != null){
            return new SingleViewHolder(loadingCompletedView);
        }
        return adapterDelegatesManager.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows also go through the delegate manager here, with the footer View itself
        // passed as the item.
        adapterDelegatesManager.onBindViewHolder(items.get(position), position, holder);
    }

    @Override
    public int getItemViewType(int position) {
        // state 2: loading completed, state 1: loading
        if (position == items.size() -1
                && loadingState == 2 && loadingCompletedView!= null) {
            return VIEW_TYPE_LOADING_LOADING_COMPLETED;
        }
        else if (position == items.size() -1
                && loadingState == 1 && loadingIndicator != null) {
            return VIEW_TYPE_LOADING_INDICATOR;
        }
        return adapterDelegatesManager.getItemViewType(items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getMode() {
        return mode;
    }

    public boolean isShowingCluster() {
        return mode == MODE_REGULAR;
    }

    public void addClusters(List<Clusters> clustersList) {
        final int lastPosition = items.size();

        // avoid adding duplicate items into the adapter
        removeDuplicates(clustersList);

        // clustersList has been trimmed in place by removeDuplicates, so the caller's list also
        // loses any clusters that were already shown.
        items.addAll(clustersList);

        if (mode == MODE_REGULAR) {
            // The grow delegate, and then the ad consumer, receive the whole list including the
            // new clusters.
            growItemDelegate.fillGrowItems(items);
        }

        if (consumer != null) consumer.fillAds(items);
        // notify that clusters have been added
        notifyDataSetChanged();
    }

    private void removeDuplicates(List<Clusters> sourceList) {
        // Each new cluster is compared by clusterID against every existing item, so 20 new against
        // 200 existing makes 4000 checks; duplicates within clustersList itself are not removed.
        for (Iterator<Clusters> iterator = sourceList.iterator(); iterator.hasNext(); ) {
            Clusters sourceCluster = iterator.next();
            boolean isDuplicate = false;
            for (Object existingItem : this.items) {
                if (existingItem instanceof Clusters && ((Clusters) existingItem).clusterID == sourceCluster.clusterID) {
                    isDuplicate = true;
                }
            }
            if (isDuplicate) {
                LogUtils.LOGI(TAG, "Removing duplicate cluster " + sourceCluster.clusterID);
                iterator.remove();
            }
        }
    }

    public void addGrowItem(GrowItem item){
        if(mode == MODE_REGULAR){
            growItemDelegate.addGrowItem(item);
            growItemDelegate.fillGrowItems(items);
            notifyDataSetChanged();
        }
    }

    /**
     * Footers, grow items and ads are cleared too, since they all live in items.
     */
    public void clear() {
        final int size = items.size();
        items.clear();
        notifyItemRangeRemoved(0, size);
    }

    public List<Clusters> getClusters() {
        // Returns a new list holding only the Clusters entries, in feed order.
        final List<Clusters> clusters = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Clusters) {
                clusters.add((Clusters) item);
            }
        }
        return clusters;
    }

    @Override
    public void onLoadingStateChanged(int state) {
        // The state is stored before the list changes so that getItemViewType already sees it when
        // the inserted row is laid out.
        loadingState = state;
        // state 1: loading, state 0: idle, state 2: loading completed
        if (state == 1) {
            // The indicator is appended as an item, so it takes the last position that
            // getItemViewType checks.
            items.add(loadingIndicator);
            notifyItemInserted(items.size() -1);
        } else if (state == 0) {
            // Idle removes only the loading indicator, and a completed footer added in state 2
            // stays in the list.
            final int indexOf = items.indexOf(loadingIndicator);
            if(indexOf > -1) {
                items.remove(loadingIndicator);
                notifyItemRemoved(indexOf);
            }
        } else if(state == 2 && loadingCompletedView != null){
            items.add(loadingCompletedView);
            notifyItemInserted(items.size() - 1);
        }
    }

    //region) public api
    public void setLoadingIndicator(View loadingView) {
        loadingIndicator = loadingView;
    }

    public void setLoadingCompletedView(View loadingCompletedView){
        this.loadingCompletedView = loadingCompletedView;
    }

    public void updateReadItems(List<Long> readItemsIDs, HashMap<Long, boolean[]> readClustersIDsWithSeenInSuggested) {
        // A cluster whose ID is in the map takes its read flag from the first element of the
        // boolean array and is redrawn, while the shown item's read-later flag is set from
        // readItemsIDs without a redraw.
        if (items != null && !items.isEmpty()) {
            for (Object object : items) {
                Clusters cluster = null;
                if (object instanceof Clusters) cluster = (Clusters) object;
                if (cluster == null) {
                    continue;
                }

                if (readClustersIDsWithSeenInSuggested.containsKey(cluster.getClusterID())) {
                    boolean updatedReadValue = readClustersIDsWithSeenInSuggested.get(cluster.getClusterID())[0];
                    cluster.setClusterRead(updatedReadValue);
                    notifyItemChanged(items.indexOf(object));
                }
                if (cluster.getShowedItem() == null) {
                    continue;
                }

                if (readItemsIDs.contains(cluster.getShowedItem().getItemID())) {
                    cluster.getShowedItem().setReadLater(true);
                } else {
                    cluster.getShowedItem().setReadLater(false);
                }
            }
        }
    }
    //endregion

    public List<Object> getItems() {
        return items;
    }

    @Override
    public List<Photo> getPreloadItems(int position) {
        // Returns at most one photo, the one from the shown item of a cluster at that position;
        // any other item, or a photo without an image, gives an empty list.
        Photo photo = getPhoto(position);
        if (photo != null && photo.hasImage()) {
            LogUtils.LOGI(TAG, "Pre loading " + photo.getUrl());
            return Collections.singletonList(photo);
        }
        return Collections.emptyList();
    }

    protected Photo getPhoto(int position) {
        // Only the upper bound is checked, so position must not be negative.
        if (items != null && !items.isEmpty() && position < items.size() ) {
            if (items.get(position) instanceof Clusters) {
                return ((Clusters) items.get(position)).getShowedItem().getPhoto();
            }
        }

        return null;
    }

    @Override
    public GenericRequestBuilder getPreloadRequestBuilder(Photo photo) {
        return imageLoader.loadImage(photo);
    }

    public void setOnReadLaterChangedListener(ArticleOptionsListener.OnReadLaterChangedListener listener) {
        this.onReadLaterChangedListener = listener;
        clustersDelegate.setOnReadLaterChangedListener(listener);
    }

    public void filterBlockedTopics() {
        final List<String> blockedTopicNames = TopicDBAdapter.getInstance(context).getBlockedTopicName();
        final HashSet<String> blockedTopics = new HashSet<>(blockedTopicNames);

        // Items are removed through the iterator while walking, and indexOf is taken before each
        // removal so the notified position is that of the removed row.
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            if (item instanceof Clusters) {
                boolean topicsBlocked = ClusterDBAdapter.isClusterBlocked((Clusters) item, blockedTopics);
                if (topicsBlocked) {
                    // remove this item because a matching topic name has been found
                    int indexOf = items.indexOf(item);
                    iterator.remove();
                    notifyItemRemoved(indexOf);
                }
            }
        }
        // reFillAds removes every ad and lets the consumer place ads over the filtered list.
        reFillAds();
    }

    public void removeRelatedItem(long itemID) {
        // Removes every cluster whose shown item has this ID, not only the first one.
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            if (item instanceof Clusters) {
                Clusters cluster = (Clusters) item;
                if (cluster.getShowedItem().getItemID() == itemID) {
                    // remove this item because showedItem matched
                    int indexOf = items.indexOf(item);
                    iterator.remove();
                    notifyItemRemoved(indexOf);
                }
            }
        }
    }

    public void filterBlockedSources() {
        // Every name returned by the source database is treated as blocked here.
        final List<String> blockedSourcesNames = SourceDBAdapter.getInstance(context).getAllSourcesNames();
        final HashSet<String> blocked = new HashSet<>(blockedSourcesNames);


        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            if (item instanceof Clusters) {
                final Clusters cluster = (Clusters) item;
                // The cluster reports whether filtering changed it, and if it is left with no
                // filtered related items the row is removed as well; indexOf is read first so both
                // notifications use the same position.
                final boolean removed = cluster.filterBlockedSources(blocked);
                int indexOf = items.indexOf(cluster);
                if (removed) {
                    // Refresh to show the latest related item
                    notifyItemChanged(indexOf);
                }
                if (cluster.getRelatedItemsFiltered().isEmpty()) {
                    // remove this item because there are no related items anymore
                    iterator.remove();
                    notifyItemRemoved(indexOf);
                }
            }
        }
        reFillAds();
    }

    public void onListModeChanged() {
        reFillAds();
        notifyDataSetChanged();
    }

    public void reFillAds() {
        // Each ad is removed with its own notification, and because indexOf runs after earlier
        // removals, later ads are notified at positions that are already shifted.
        for (Iterator<Object> iterator = items.iterator(); iterator.hasNext();) {
            Object item = iterator.next();
            if (item instanceof NativeAdItem) {
                // remove existing ads before filling them again
                int indexOf = items.indexOf(item);
                iterator.remove();
                notifyItemRemoved(indexOf);
            }
        }
        // With no consumer, the list is left without ads.
        if (consumer != null) consumer.fillAds(items);
    }

    public void updateFontSize() {
        clustersDelegate.updateFontSize();
        notifyDataSetChanged();
    }

    public void removeItem(Object object) {
        // Nothing happens when the object is absent, and items.remove(Object) drops only the first
        // equal entry.
        final int indexOf = items.indexOf(object);
        if (indexOf > -1) {
            items.remove(object);
            notifyItemRemoved(indexOf);
        }
    }

    private void addStaticGrowItems() {
        // Each item goes through addGrowItem, so none is added outside MODE_REGULAR, and each one
        // triggers a full refresh.
        List<GrowItem> growItems = GrowManager.getGrowItems();
        for (GrowItem item: growItems){
            addGrowItem(item);
        }
    }

    public void removeGrowItem(int viewType){
        // The item is dropped from the delegate, from GrowManager by its class and from the list,
        // but if the delegate has no item of that view type nothing changes.
        GrowItem item = growItemDelegate.removeItemByType(viewType);
        if(item != null){
            GrowManager.removeItem(item.getClass());
            removeItem(item);
        }
    }

    public void addRelatedItems(List<RelatedItems> relatedItems) {
        // Each related item is wrapped in its own new cluster holding just that item, and the
        // batch then goes through addClusters like any other.
        List<Clusters> clusters = new ArrayList<>();
        for (RelatedItems items: relatedItems){
            Clusters clusters1 = new Clusters();
            ArrayList<RelatedItems> relatedItems1 = new ArrayList<>();
            relatedItems1.add(items);
            clusters1.setRelatedItems(relatedItems1);
            clusters.add(clusters1);
        }
        addClusters(clusters);
    }

    @Override
    public void onAdConsumed(NativeAdItem ad) {
        // Only the consumed ad's row is redrawn, and an ad that is not in the list is ignored.
        final int position = items.indexOf(ad);
        if(position > -1){
            notifyItemChanged(position);
        }
    }

    public void notifyOnArticleChanged(long itemID) {
        for (Object object : items) {
            // Every cluster showing this item ID is redrawn, not only the first.
            if(object instanceof Clusters && ((Clusters) object).getShowedItem().itemID == itemID){
                notifyItemChanged(items.indexOf(object));
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        int adapterPosition = holder.getAdapterPosition();
        // A holder with NO_POSITION is skipped before items is indexed.
        if (adapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        Object item = items.get(adapterPosition);
        // The same position cannot report twice in a row, but an ad seen again after a different
        // ad reports again; ads attached at 5, 12, then 5 give three reports.
        if(item instanceof NativeAdItem && lastAdPosition != adapterPosition){
            final NativeAdItem ad = (NativeAdItem) item;
            ad.reportImpressionOpportunityEvent();
            lastAdPosition = adapterPosition;
        }
    }

    /**
     * Wraps a ready-made view, such as a footer, and adds nothing to the base holder.
     */
    public static class SingleViewHolder extends RecyclerView.ViewHolder {
        public SingleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Handed to the cluster delegate in the constructor; its callbacks receive the related item
     * together with its cluster or item ID.
     */
    public interface SummaryClickListener {
        void onRelatedItemClicked(RelatedItems relatedItems, Clusters cluster);
        void onRelatedItemLongClickListener(RelatedItems relatedItems, Clusters cluster);
        void onLatestCommentClick(RelatedItems relatedItems, long itemID);
    }
}
