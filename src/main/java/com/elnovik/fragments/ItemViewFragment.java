/*
 * Shows one related item in a RecyclerView: its content, metadata, the comments of its cluster,
 * and native ads. onCreateView reads the item id from the arguments and looks the item up in the
 * local database. If the item or its cluster is missing, it loads the cluster in the background
 * first. Either way it then calls adapter.setModels, initFullContentAdManager and fetchExtras, and
 * fetchExtras feeds metadata and comments into the adapter. While the fragment is visible, the
 * comments refresh every 30 seconds through a main-thread Handler. CommentsManager callbacks for
 * this item update single rows, and the isVisible flag decides whether this fragment's ad
 * consumers are the active ones. The host activity is cast to ItemViewActionListener,
 * ItemViewActivity and NativeAdsManager.INativeAdActivity, and must supply at least three ad
 * managers.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.ItemViewActionListener;
import com.elnovik.ItemViewActivity;
import com.elnovik.R;
import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.fullcontent.FullContentToViewModelTransformer;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.ClusterComments;
import com.elnovik.model.Clusters;
import com.elnovik.model.Comment;
import com.elnovik.model.ItemMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.nfa.FullContentAdConsumer;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetClustersCommentsTask;
import com.elnovik.tasks.GetItemViewExtrasTask;
import com.elnovik.tasks.GetSingleClusterTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.TaskListener2;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.customtabs.CustomTabActivityHelper;
import com.elnovik.viewadapters.ItemViewAdapter;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ItemViewTagsModel;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;
import java.util.List;

public class ItemViewFragment extends Fragment implements CommentViewActionListener, CommentActionListenerProvider {
    public static String TAG = "ItemView";
    private ImageLoader imageLoader;
    private Handler mHandler;
    /**
     * Server id of the shown item, read from the arguments in onCreateView (0 if absent). Comment
     * callbacks compare against it, so events for other items are ignored.
     */
    private long relatedId;
    private RelatedItems relatedItem;
    private ItemViewActionListener itemViewActionListener;
    private ItemViewAdapter adapter;
    private DetailedAdConsumerV2 detailedAdConsumer;
    private CommentsAdConsumerV2 commentsAdConsumer;
    private FullContentAdConsumer fullContentAdConsumer;
    private ItemMetadata metadata;
    /**
     * Passed to adapter.setModels and picks "Summary" or "More coverage" for analytics. It
     * defaults to true when the argument is missing.
     */
    private boolean isShowingCluster;
    /**
     * Signed step count for text size; changeFont keeps it between -3 and 3.
     */
    int fontIncrement;
    /**
     * Written only by setUserVisibleHint and starts false. It gates comment refresh, comment ad
     * filling, ad manager activation, analytics and error snackbars.
     */
    private boolean isVisible;
    private PopupWindow popup;
    private Animation extra_zoom_in_animation;
    private RecyclerView recyclerView;
    private ProgressBar progress;
    private GetClustersCommentsTask commentsTask;
    private GetItemViewExtrasTask itemExtrasTask;
    private GetSingleClusterTask singleClusterTask;
    private CommentsManager commentsMgr;
    /**
     * Set once handleComments has applied a comment list. onStart needs it to restart the refresh
     * loop, and scrollToComment needs it before scrolling.
     */
    private boolean commentsFetched;
    /**
     * 1000 * 30 = 30 000 ms between comment refreshes.
     */
    private static final long RE_FETCH_COMMENTS_DELAY_MILLS = 1000 * 30;
    /**
     * True once metadata has arrived or been restored from saved state; together with
     * commentsFetched it gates scrollToComment.
     */
    private boolean fetchedMetadata;

    /**
     * Reposts itself every 30 s whether or not it fetched, so the loop runs until the handler's
     * callbacks are cleared in onStop or by the language-changed broadcast. Fetching is skipped
     * while the page is not visible.
     */
    private Runnable fetchCommentsRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible) fetchComments();
            mHandler.postDelayed(this, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
    };

    /**
     * Added to CommentsManager in onStart and removed in onStop. Each callback first checks that
     * the event belongs to relatedId before touching the adapter.
     */
    CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onReplied(Comment comment, int position, long relatedItemId) {
            if (relatedItemId == relatedId) addComment(comment, position);
        }

        @Override
        public void onPosted(Comment comment, int position, long relatedItemId) {
            if (relatedItemId == relatedId) addComment(comment, position);
        }

        @Override
        public void onVoted(Comment comment, boolean up, long relatedItemId) {
            if (relatedItemId == relatedId) {
                // A vote changes an existing row, so only that row is rebound; -1 means the
                // comment is not in the list.
                int index = adapter.getCommentIndex(comment.getId());
                if (index != -1) adapter.notifyItemChanged(index);
            }
        }

        @Override
        public void onReported(Comment comment, long relatedItemId) {
            if (relatedItemId != relatedId) return;

            // Every row whose item id equals the id of any comment in comment.flatten() is removed
            // in one pass. Then the comment count shown by the adapter is refreshed.
            List<Comment> comments = comment.flatten();
            adapter.removeEntries(recyclerViewModel -> {
                for (Comment comment1 : comments) {
                    if (comment1.getId() == recyclerViewModel.getItemId()) return true;
                }
                return false;
            });
            adapter.notifyCommentCountChanged();
        }
    };

    /**
     * Hides the host activity's comment progress and keyboard, so the host must be an
     * ItemViewActivity. It then wraps the comment in a CommentModel and inserts it where
     * indexOfClass finds the requested comment position, appending at the end when that lookup
     * returns -1.
     */
    public void addComment(Comment comment, int position) {
        ((ItemViewActivity) getActivity()).hideCommentProgress();
        ((ItemViewActivity) getActivity()).hideKeyboard();
        CommentModel model = new CommentModel(getActivity(), comment, this, imageLoader, Color.TRANSPARENT);
        int index = adapter.indexOfClass(CommentModel.class, position);
        if (index == -1) index = adapter.getItemCount();
        adapter.addModel(model, index);
        adapter.notifyCommentCountChanged();
    }

    /**
     * Packs the three values into the arguments so they survive recreation. scrollToComment reads
     * the comment id back once; -1 means no comment to scroll to.
     */
    public static ItemViewFragment getInstance(long relatedItemId, boolean showingCluster, long commentId) {
        ItemViewFragment itemViewFragment = new ItemViewFragment();
        Bundle args = new Bundle();
        args.putLong("bundle_rel_item_id", relatedItemId);
        args.putBoolean("bundle_showing_cluster", showingCluster);
        args.putLong("bundle_comment_id", commentId);
        itemViewFragment.setArguments(args);
        return itemViewFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        IntentFilter filter = new IntentFilter("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("event_language_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
        commentsMgr = CommentsManager.getInstance(getActivity());
        imageLoader = new ImageLoader(getContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (metadata != null) {
            outState.putParcelable("bundle_item_metadata", metadata);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            itemViewActionListener = (ItemViewActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " This fragment activity must implement ReadOnWebListener ");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_item_view, container, false);
        // Bound to the main looper, so the comment refresh and posted fillAds calls run on the UI
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
        fontIncrement = SharedPreference.readInteger("font_size", 0);
        extra_zoom_in_animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.extra_zoom_in_animation);
        popup = new PopupWindow(getActivity());
        popup.setAnimationStyle(R.style.popupAnimation);
        progress = rootView.findViewById(R.id.progress);
        progress.setVisibility(View.GONE);

        relatedId = getArguments().getLong("bundle_rel_item_id", 0L);
        isShowingCluster = getArguments().getBoolean("bundle_showing_cluster", true);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);

        // Restored metadata counts as fetched, so scrollToComment can act as soon as comments
        // arrive.
        if (savedInstanceState != null) {
            metadata = savedInstanceState.getParcelable("bundle_item_metadata");
            fetchedMetadata = true;
        }

        LogUtils.LOGI("Related item query", relatedId + "");
        // The database lookup takes an int, so the long id is cast.
        relatedItem = RelatedItemDBAdapter.getInstance(getActivity())
                .getRelatedItemsWithServerId((int) relatedId);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Each consumer wraps one of the activity's managers (comments index 0, cross-promo 1,
        // full content 2). The adapter receives the consumers in its constructor, and each
        // consumer gets the adapter afterwards through setAdapter.
        commentsAdConsumer = new CommentsAdConsumerV2(getCommentsAdManager());
        detailedAdConsumer = new DetailedAdConsumerV2(getCrossPromoAdManager(), ItemViewTagsModel.class);
        fullContentAdConsumer = new FullContentAdConsumer(getFullContentAdManager());

        final FullContentToViewModelTransformer fullContentToViewModelTransformer =
                new FullContentToViewModelTransformer(getActivity(), imageLoader);
        adapter = new ItemViewAdapter(getActivity(), recyclerView,
                itemViewActionListener, commentsAdConsumer, detailedAdConsumer, fullContentAdConsumer,
                fullContentToViewModelTransformer);
        adapter.init();
        detailedAdConsumer.setAdapter(adapter);
        commentsAdConsumer.setAdapter(adapter);
        fullContentAdConsumer.setAdapter(adapter);
        // setUserVisibleHint can run before this method while the consumers are still null, so the
        // stored flag is applied here.
        commentsAdConsumer.setVisible(isVisible);
        detailedAdConsumer.setVisible(isVisible);
        fullContentAdConsumer.setVisible(isVisible);
        recyclerView.setAdapter(adapter);
        // Any rightward or downward scroll marks the adapter as scrolled. Ad filling is throttled
        // to once per 5 s while visible. Example: the first scroll (lastLoadTime 0) fills, a
        // scroll 3 s later is skipped, and one at 6 s fills again. The post runs fillAds after the
        // scroll callback returns.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            long lastLoadTime = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dx > 0 || dy > 0) {
                    adapter.setHasScrolled(true);
                }
                if (DateTimeUtil.millisSince(lastLoadTime) > 5000 && isVisible) {
                    lastLoadTime = System.currentTimeMillis();
                    mHandler.post(() -> fillAds());
                }
            }
        });
        itemAnimator.setSupportsChangeAnimations(false);

        // Without a cached item or cluster, the list is hidden behind the spinner while the
        // cluster is fetched on the thread pool.
        if (relatedItem == null || relatedItem.clusters == null) {
            recyclerView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            singleClusterTask = new GetSingleClusterTask(new GetSingleClusterTask.GetSingleClusterTaskListener() {
                @Override
                public void onSuccess(final Clusters clusters) {
                    progress.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The views are restored first; then a cancelled task or a fragment no longer
                    // added stops the work before the adapter is touched.
                    if (singleClusterTask.isCancelled()) return;
                    if (!isAdded()) return;
                    clusters.setRelatedItems(null);
                    relatedItem = clusters.getRelatedItem(relatedId);
                    // If the fetched cluster does not contain this item, the list stays empty.
                    if (relatedItem == null) return;

                    relatedItem.clusters = clusters;
                    adapter.setModels(relatedItem, isShowingCluster);
                    initFullContentAdManager();
                    fetchExtras();
                }

                @Override
                public void onError() {
                    if (progress == null || adapter == null) return;
                    progress.setVisibility(View.GONE);
                    CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                    getActivity().finish();
                }
            }, getActivity(), isFromNotification());
            singleClusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
        } else {
            adapter.setModels(relatedItem, isShowingCluster);
            initFullContentAdManager();
            fetchExtras();
        }

        // Only a page that is already visible claims the three managers here; otherwise
        // setUserVisibleHint claims them later.
        if (isVisible) {
            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
            getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
        }

        return rootView;
    }

    /**
     * Ad config is fetched only for proprietary content, keyed by the item's source.
     */
    public void initFullContentAdManager() {
        if (relatedItem != null && relatedItem.proprietaryContent) {
            getFullContentAdManager().fetchConfigWithSource(relatedItem.associatedSource);
        }
    }

    private void setFontOnClickListeners(View v) {
        ImageView fontPlus = v.findViewById(R.id.imgFontPlus);
        ImageView fontMinus = v.findViewById(R.id.imgFontMinus);
        View.OnClickListener fontListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(extra_zoom_in_animation);
                if (v.getId() == R.id.imgFontPlus) {
                    changeFont(true);
                } else if (v.getId() == R.id.imgFontMinus) {
                    changeFont(false);
                }
            }
        };
        fontPlus.setOnClickListener(fontListener);
        fontMinus.setOnClickListener(fontListener);
    }

    /**
     * Rereads the stored value, refuses to step past the bounds, and saves the new value. Example:
     * at 2, plus gives 3; at 3, plus returns unchanged; at -3, minus returns unchanged. The
     * broadcast reaches this fragment's own receiver, which applies the size through
     * updateTextSize.
     */
    private void changeFont(boolean isFontLarger) {
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        if ((isFontLarger && fontIncrement > 2) || (!isFontLarger && fontIncrement < -2)) {
            return;
        }
        if (isFontLarger) {
            fontIncrement++;
        } else {
            fontIncrement--;
        }

        SharedPreference.writeInteger("font_size_item", fontIncrement);
        Intent intent = new Intent("event_font");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    protected void showPopupWindow() {

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout l = (LinearLayout) getActivity().findViewById(R.id.popupRight);
        View layout = layoutInflater.inflate(R.layout.font_popup_layout, l);

        ImageView fontMinusImg = (ImageView) layout.findViewById(R.id.imgFontMinus);
        ImageView fontPlusImg = (ImageView) layout.findViewById(R.id.imgFontPlus);

        TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
                new int[]{
                        android.R.attr.actionBarSize
                });
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        // Each button is getSizeInDp(35) wide, and its height is the theme's action bar size minus
        // getSizeInDp(16).
        int customBarHeight = actionBarHeight - CommonUtilities.getSizeInDp(getActivity(), 16);
        // The TypedArray is recycled once the dimension has been read.
        styledAttributes.recycle();
        LinearLayout.LayoutParams fontMinusParams = new LinearLayout.LayoutParams(CommonUtilities
                .getSizeInDp(getActivity(), 35), customBarHeight);
        LinearLayout.LayoutParams fontPlusParams = new LinearLayout.LayoutParams(CommonUtilities.getSizeInDp
                (getActivity(), 35), customBarHeight);
        fontMinusImg.setLayoutParams(fontMinusParams);
        fontPlusImg.setLayoutParams(fontPlusParams);
        setFontOnClickListeners(layout);
        popup.setContentView(layout);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAtLocation(layout, Gravity.TOP | Gravity.RIGHT, 0, CommonUtilities.getSizeInDp(getActivity
                (), 25));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The font-size action toggles the popup: a showing popup is dismissed, otherwise it is
        // built and shown.
        if (item.getItemId() == R.id.actionFontSize) {
            if (popup.isShowing()) {
                popup.dismiss();
            } else {
                showPopupWindow();
            }
        }

        // Every item, including the font action, is still passed to super.
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // A font event reapplies the stored size, and a read or tag event with an item id rebinds
        // row 0 with a payload. A language change clears every handler callback, which stops the
        // comment refresh loop and any pending fillAds.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("event_font")) {
                updateTextSize();
            } else if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") ||
                    intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                // -1 is the default when no itemID extra is present, and such broadcasts are
                // ignored.
                long readItemId = intent.getLongExtra("itemID", -1);
                if (adapter != null && readItemId != -1) {
                    adapter.notifyItemChanged(0, "EVENT_READ_ITEM_CHANGED");
                }
            }
            if (intent.getAction().equals("event_language_changed")) {
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    };

    private void updateTextSize() {
        // Reads the same key changeFont writes and hands the step count to the adapter.
        fontIncrement = SharedPreference.readInteger("font_size_item", 0);
        adapter.onTextSizeChanged(fontIncrement);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        commentsMgr.addListener(commentsListener);
        if (commentsFetched && mHandler != null) {
            mHandler.removeCallbacks(fetchCommentsRunnable);
            mHandler.postDelayed(fetchCommentsRunnable, RE_FETCH_COMMENTS_DELAY_MILLS);
        }
        if (itemExtrasTask != null && itemExtrasTask.isCancelled()) {
            itemExtrasTask = null;
            fetchExtras();
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        detailedAdConsumer.onDestroy();
        commentsAdConsumer.onDestroy();
        fullContentAdConsumer.onDestroy();
        recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    private void fetchExtras() {
        // Fast path: known metadata goes straight to the adapter, and when the cluster id is
        // positive, cached cluster comments are shown. The slow path needs relatedItem to be
        // non-null, since it reads proprietaryContent and getItemID.
        if (metadata != null) {
            adapter.setItemData(metadata);
            if (relatedItem != null && relatedItem.clusters != null && relatedItem.clusters.clusterID > 0) {
                long clusterID = relatedItem.clusters.clusterID;
                ClusterComments fromCache = CommentsManager.getInstance(getContext()).getClusterComments(clusterID);
                handleComments(fromCache);
            }
            return;
        }

        progress.setVisibility(View.VISIBLE);
        // Start time for the load-time figure computed in handleMetadata.
        final long previewTaskStart = System.currentTimeMillis();
        itemExtrasTask = new GetItemViewExtrasTask(new TaskListener2<ItemMetadata, ClusterComments>() {
            @Override
            public void onSuccess(ItemMetadata metadata, ClusterComments clusterComments) {
                handleMetadata(metadata);
                if (clusterComments != null) {
                    // Comments are stored in CommentsManager so the fast path in fetchExtras can
                    // reuse them later.
                    commentsMgr.addClusterComments(clusterComments);
                    handleComments(clusterComments);
                }
                fillAds();
                progress.setVisibility(View.GONE);
            }

            void handleMetadata(ItemMetadata data) {
                if (data != null) {

                    // Analytics are logged only when the page is visible, so pages loaded off
                    // screen are not counted as opened.
                    if (isVisible) {
                        long loadTime = System.currentTimeMillis() - previewTaskStart;
                        String from = isShowingCluster ? "Summary" : "More coverage";
                        AnalyticsManager.log("User opened on item",
                                EventParameter.from("Source", relatedItem.associatedSource),
                                EventParameter.from("Primary topic of item", relatedItem.clusters.getPrimaryTopic()),
                                EventParameter.from("From", from),
                                EventParameter.from("Item index in summary", itemViewActionListener.currentPagerIndex())
                        );
                        EventParameter.from("Load time", loadTime);
                    }

                    // This writes the fragment field, which the fast path in fetchExtras and
                    // onSaveInstanceState read.
                    metadata = data;
                    adapter.setProgressBarVisibility(View.GONE);
                    adapter.setItemData(data);
                    fetchedMetadata = true;
                } else if (isVisible)
                    showSnackbar(R.string.connection_error);
            }

            @Override
            public void onError() {
                CustomTabActivityHelper.readArticle(getActivity(), AppIndexUtils.getUri(relatedId).toString());
                if (progress != null) progress.setVisibility(View.GONE);
                requireActivity().finish();
            }
        }, getActivity(), relatedItem.proprietaryContent, isFromNotification());
        itemExtrasTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedItem.getItemID());
    }

    private void handleComments(ClusterComments clusterComments) {
        // Null comes from an empty cache on the fast path and is ignored. Otherwise the filtered
        // comments replace the adapter's comment rows, a pending scroll is tried, and the 30 s
        // refresh loop is started.
        if (clusterComments == null) return;
        List<RecyclerViewModel> commentModelList =
                getRecyclerViewCommentModels(clusterComments.getAllCommentsFiltered());
        adapter.setComments(commentModelList);
        commentsFetched = true;
        scrollToComment();
        LogUtils.LOGI(CommentsManager.TAG, " fetched comments");
        mHandler.postDelayed(fetchCommentsRunnable, RE_FETCH_COMMENTS_DELAY_MILLS);
    }

    private void fetchComments() {
        // Fetches comments by relatedId and replaces the whole list on success. Errors are only
        // logged, and the next loop tick tries again.
        LogUtils.LOGI(CommentsManager.TAG, " fetching comments");
        commentsTask = new GetClustersCommentsTask(getActivity(), new TaskListener<ClusterComments>() {
            @Override
            public void onSuccess(ClusterComments result) {
                adapter.setComments(getRecyclerViewCommentModels(result.getAllCommentsFiltered()));
            }

            @Override
            public void onError() {
                LogUtils.LOGI(CommentsManager.TAG, " error fetching comments");
            }
        });
        commentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, relatedId);
    }

    public List<RecyclerViewModel> getRecyclerViewCommentModels(List<Comment> comments) {
        // One CommentModel per comment, in order, each with a transparent background colour.
        List<RecyclerViewModel> commentModelList = new ArrayList<>();
        for (Comment c : comments) {
            commentModelList.add(new CommentModel(getActivity(), c, this, imageLoader, Color.TRANSPARENT));
        }
        return commentModelList;
    }

    private void scrollToComment() {
        // Needs both comments and metadata. The argument is reset to -1 on the first attempt, so
        // later calls never jump again. Example: id 42 found at index 7 scrolls to row 7; if it is
        // not found, nothing scrolls and the id is still cleared.
        if (!commentsFetched || !fetchedMetadata) return;
        long commentIdToScroll = getArguments().getLong("bundle_comment_id", -1);
        if (commentIdToScroll != -1) getArguments().putLong("bundle_comment_id", -1);
        int index = adapter.getCommentIndex(commentIdToScroll);
        if (index != -1) recyclerView.scrollToPosition(index);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (itemExtrasTask != null && itemExtrasTask.getStatus() != AsyncTask.Status.FINISHED) {
            itemExtrasTask.cancel(true);
        }
        if (singleClusterTask != null && singleClusterTask.getStatus() != AsyncTask.Status.FINISHED) {
            singleClusterTask.cancel(true);
        }
        if (commentsTask != null && commentsTask.getStatus() != AsyncTask.Status.FINISHED) {
            commentsTask.cancel(true);
        }
        commentsMgr.removeListener(commentsListener);
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisible = isVisibleToUser;
        if (commentsAdConsumer == null || detailedAdConsumer == null || fullContentAdConsumer == null) return;
        commentsAdConsumer.setVisible(isVisibleToUser);
        fullContentAdConsumer.setVisible(isVisible);
        detailedAdConsumer.setVisible(isVisible);
        if (isVisible) {
            getCommentsAdManager().setActiveConsumer(commentsAdConsumer);
            getCrossPromoAdManager().setActiveConsumer(detailedAdConsumer);
            getFullContentAdManager().setActiveConsumer(fullContentAdConsumer);
            fillAds();
        }
    }

    public RelatedItems getItem() {
        return relatedItem;
    }

    public long getRelatedId() {
        return relatedId;
    }

    private void fillAds() {
        // Comment ads fill only while visible, cross-promo ads fill regardless of visibility, and
        // full-content ads fill only for proprietary items. Each fills only when its consumer
        // reports more than zero missing ads.
        if (getActivity() == null) return;
        if (getCommentsAdManager() != null && isVisible && commentsAdConsumer.missingAdsCount() > 0) {
            getCommentsAdManager().fillConsumer(commentsAdConsumer);
        }
        if (getCrossPromoAdManager() != null && detailedAdConsumer.missingAdsCount() > 0) {
            getCrossPromoAdManager().fillConsumer(detailedAdConsumer);
        }
        if (getFullContentAdManager() != null && relatedItem != null
                && relatedItem.proprietaryContent && fullContentAdConsumer.missingAdsCount() > 0) {
            getFullContentAdManager().fillConsumer(fullContentAdConsumer);
        }
    }

    /**
     * Index 0 of the activity's manager list serves the comment ads.
     */
    public NativeAdsManager getCommentsAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    /**
     * Index 1 serves the cross-promo ads for the detailed view.
     */
    public NativeAdsManager getCrossPromoAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(1);
    }

    /**
     * Index 2 serves the full-content ads.
     */
    public NativeAdsManager getFullContentAdManager() {
        return ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(2);
    }

    private void showSnackbar(int resId) {
        Snackbar.make(recyclerView, resId, Snackbar.LENGTH_LONG).show();
    }

    public boolean isFromNotification() {
        // Reads the host intent's from_notification extra, which is passed to both background
        // tasks.
        return getActivity().getIntent() != null &&
                getActivity().getIntent().getBooleanExtra("from_notification", false);
    }

    @Override
    public void onReportPressed(Comment comment) {
        boolean success = commentsMgr.report(comment, Comment.TYPE_ARTICLE,
                CommentPostData.createForArticle(
                        relatedItem.clusters.clusterID,
                        relatedItem.itemID));
        if (success) showSnackbar(R.string.please_wait);
    }

    @Override
    public void onBlockPressed(Comment comment) {
        boolean success = commentsMgr.blockUser(comment.getAuthorNetworkID(), relatedId, 0,
                comment.getDisplayName());
        if (success) {
            adapter.onUserBlocked(comment.getAuthorNetworkID());
            adapter.notifyCommentCountChanged();
        }
    }

    @Override
    public void onReplyPressed(Comment comment) {
        CommentReplyDialog dialog = (CommentReplyDialog) CommentReplyDialog.newInstance(
                CommentPostData.createForArticle(
                        relatedItem.clusters.clusterID, relatedId),
                comment);
        dialog.show(getActivity().getSupportFragmentManager(), "CommentReplyDialog");
    }

    @Override
    public void onDeletePressed(Comment comment) {
        List<Comment> comments = comment.flatten();
        boolean success = commentsMgr.delete(comment,
                CommentPostData.createForArticle(relatedItem.clusters.clusterID, relatedItem.itemID));
        if (success) {
            adapter.removeEntries(recyclerViewModel -> {
                for (Comment comment1 : comments) {
                    if (comment1.getId() == recyclerViewModel.getItemId()) return true;
                }
                return false;
            });
            adapter.notifyCommentCountChanged();
        }
    }

    @Override
    public void onVotePressed(Comment comment, int type, boolean upVote) {
        commentsMgr.vote(comment, type, upVote, relatedItem.itemID);
        int index = adapter.getCommentIndex(comment.getId());
        if (index != -1) adapter.notifyItemChanged(index);
    }

    @Override
    public void onAvatarPressed(Comment comment) {
        if (!UserProfileManager.isSupported()) return;
        startActivity(CommonUtilities.generateUserProfileIntent(
                getActivity(),
                comment.authorNetworkID,
                comment.authorNetwork,
                comment.displayName
        ));
    }

    @Override
    public void onExpandPressed(Comment comment) {
        // Shows the full comment in a bottom sheet on the child fragment manager.
        CommentBottomSheetFragment commentBottomSheetFragment = CommentBottomSheetFragment.newInstance(comment);
        commentBottomSheetFragment.show(getChildFragmentManager(), SoapboxBottomSheetFragment.class.getCanonicalName());
    }

    @Override
    public CommentViewActionListener provideCommentsListener() {
        return this;
    }
}
