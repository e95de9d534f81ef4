/*
 * Shows a paged, scrolling list of clusters for the selected tab, topic and perspective, with
 * native ads and in-feed promotion items mixed in. refresh resets the paging counters and calls
 * fetchData, which calls getClusterData to start a GetClustersTask. That task builds its URL from
 * totalArticlesFetched as the offset and fetchCount as the page size, and onReceived adds up the
 * counts, decides when loading is finished and feeds the adapter. A scroll listener asks for pages
 * of 25 near the list end and posts ad fills. The counters survive recreation through
 * onSaveInstanceState and onCreateView, and the clusters go through DataManager in onStop. A
 * per-tab, per-perspective timestamp in SharedPreference limits unforced refreshes to one a
 * minute.
 */
package com.elnovik.fragments;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.massiveinvite.MassiveInviteProgress;
import com.elnovik.grow.massiveinvite.MassiveInvitePromoter;
import com.elnovik.model.Clusters;
import com.elnovik.model.Topic;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.GetClustersTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.PerspectivesView;

import java.util.ArrayList;
import java.util.List;

/**
 {@link SummaryViewFragment} fragment creates view for News Fusion summary section. It manages loading the
 summary list data and updating it in the view. Loading is done with an async task
 {@link GetClustersTask} .

 Options menu is shown with layout mode option.

 Checks the Network connection availability and shows error message on case of timeout or no internet.
 */


public class SummaryViewFragment extends BasicFragment {

    /**
     * Distance from the list end, in items, at which scrolling down requests the next page. The ad
     * fill also uses it as the minimum jump in last visible position.
     */
    private static final int LAZY_LOAD_THRESHOLD = 5;


    /**
     * isFirstLoad makes the next fetch show full progress and onReceived hide it. isDoneLoading
     * stops lazy loading once the fetched count equals the server total. isLoading keeps the
     * scroll listener from starting overlapping fetches. isVisible mirrors the user-visible hint
     * and is saved across recreation.
     */
    private boolean isFirstLoad, isDoneLoading, isLoading, isVisible;

    /**
     * Page size sent to the API: refresh sets 15 in list mode 1 and 10 otherwise, and the first
     * lazy load sets 25, which stays until the next refresh.
     */
    private int fetchCount;

    /**
     * Running total of items the server returned, used as the offset of the next page and compared
     * with maxArticles.
     */
    private int totalArticlesFetched;

    /**
     * Running total of items left after filtering; zero drives the empty state, blocks lazy
     * loading and lets refresh skip its freshness check.
     */
    private int totalVisibleArticlesFetched;

    /**
     * Server-reported result total, copied from the most recent response.
     */
    private int maxArticles;


    /**
     * Kept so getClusterData can refuse to start a second fetch while this one runs, and so
     * refresh and onDestroy can cancel it.
     */
    private GetClustersTask getClustersTask;
    /**
     * Stays null when no native ad unit ID is configured, so every use is null-checked.
     */
    private SummaryAdConsumer summaryAdConsumer;

    /**
     * Set by onPerspectiveChanged; getClusterData passes !isUserAction && isVisible to the task as
     * a string argument.
     */
    private boolean isUserAction;

    /**
     * Posted from the scroll listener and run directly on perspective change; skips the fill once
     * the fragment has no activity or when no ad manager is available.
     */
    private Runnable fillAdsRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }

            if (getAdManager() != null) {
                getAdManager().fillConsumer(summaryAdConsumer);
            }
        }
    };

    /**
     * Puts the perspective and topic name in the arguments bundle; this class reads back only
     * "selected_topic", in onCreateView.
     */
    public static SummaryViewFragment getInstance(int selectedPerspective, String selectedTopicName) {
        SummaryViewFragment fragment = new SummaryViewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("selected_perspective", selectedPerspective);
        bundle.putString("selected_topic", selectedTopicName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Inflation comes before the detach check, so the items exist even when the early return
        // skips setting them up.
        inflater.inflate(R.menu.menu_summary, menu);
        if (getActivity() == null || isDetached()) {
            return;
        }
        // Landscape drops the list-mode toggle; portrait checks it when the stored list mode is 1
        // and tints its icon.
        if (UIUtils.isLandscape(getActivity())) {
            menu.removeItem(R.id.list_mode);
        } else {
            menu.findItem(R.id.list_mode).setChecked(UIUtils.getListMode(getActivity()) == 1);

            MenuItem item = menu.findItem(R.id.list_mode);
            Drawable newIcon = item.getIcon();
            // Mutating first keeps the colour filter on this icon's own state instead of the
            // drawable state shared with other users of the resource.
            newIcon.mutate();

            newIcon.setColorFilter(ContextCompat.getColor(getContext(), R.color.secondary),
                    PorterDuff.Mode.SRC_IN);
            item.setIcon(newIcon);
        }
    }

    @Override
    public String getEmptyTextTitle() {
        // Chosen by tab, then topic. On My Topics with All Topics it gives the setup prompt when
        // no topics exist, or no-results otherwise; a custom topic gets its name formatted into
        // the message. All News gets the generic text and any other tab an empty string.
        if (selectedTabName.equals(getString(R.string.my_topics))) {
            if (selectedTopicName.equals(getString(R.string.all_topics))) {
                if (!hasTopics()) {
                    return getString(R.string.empty_state_my_topics_title);
                }
                return getString(R.string.no_results_my_topics);
            }
            return getString(R.string.no_results_custom_topic, selectedTopicName);
        } else if (selectedTabName.equals(getString(R.string.all_news))) {
            return getString(R.string.no_results);
        }
        return "";
    }

    /**
     * True when the topic table holds at least one topic of type 0 or 3; a null query result
     * counts as none.
     */
    public boolean hasTopics() {
        final TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(getActivity());

        List<Integer> types = new ArrayList<>();
        types.add(0);
        types.add(3);

        List<Topic> myTopics = topicDBAdapter.getTopicsByTypeIn(types);
        if (myTopics != null && myTopics.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public String getEmptyTextSubtitle() {
        // A subtitle appears only on the My Topics tab when no topics exist; every other case is
        // blank.
        if (selectedTabName.equals(getString(R.string.my_topics))) {
            if (!hasTopics()) {
                return getString(R.string.empty_state_my_topics_subtitle);
            }
        }
        return "";
    }

    @Override
    public Drawable getEmptyDrawable() {
        if (isMyNewsTopic()) {
            return ContextCompat.getDrawable(getActivity(), R.drawable.ic_mytopics_empty_state);
        }
        return ContextCompat.getDrawable(getActivity(), R.drawable.icon_sad_face);
    }

    @Override
    public void refresh(boolean force) {
        String cacheKey = getTopicCacheKey();
        long lastTimeReadMillis = SharedPreference.readLong(cacheKey, 0l);

        long msSinceRead = DateTimeUtil.millisSince(lastTimeReadMillis);

        if (!(msSinceRead > Constants.MINUTE_MILLIS || force) && totalVisibleArticlesFetched != 0) {
            // Data is still fresh, only stop the refresh indicator
            setListTaskCompleted();
            return;
        }


        LogUtils.LOGI(TAG, String.format("Refreshing perspective %d of %s, forced %b", getSelectedPerspective(),
                selectedTopicName, force));

        // The timestamp is written before fetching, so repeated calls are throttled even if this
        // fetch fails.
        SharedPreference.writeLong(cacheKey, System.currentTimeMillis());
        super.refresh(force);

        // Cancelling lets the new fetch through the running-task guard in getClusterData and keeps
        // an old page from being added after the counters reset.
        if (getClustersTask != null) {
            getClustersTask.cancel(true);
        }
        isFirstLoad = true;
        isDoneLoading = false;
        fetchCount = mListMode == 1 ? 15 : 10;
        // Zeroing totalArticlesFetched makes the next URL start at offset 0.
        totalVisibleArticlesFetched = totalArticlesFetched = maxArticles = 0;

        // Resets the adapter's loading state to 0 and jumps to the top before reloading.
        adapter.onLoadingStateChanged(0);
        recyclerView.getLayoutManager().scrollToPosition(0);

        fetchData();
    }

    @Override
    public void fetchData() {
        // Marks the topic cache key expired, then asks for a non-lazy first page.
        CacheUtil.forceExpiration(getTopicCacheKey());
        getClusterData(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_show_clusters, container, false);
        // The capacity of 50 is only the initial size; the list grows as pages arrive.
        loadedClusters = new ArrayList<>(50);


        Bundle args = getArguments();
        // Defaults to an empty string when the factory argument is absent.
        selectedTopicName = args.getString("selected_topic", "");

        // The ad consumer is built only when a native unit ID exists; initViews gets it even when
        // null.
        if (!TextUtils.isEmpty(ElnoVikApplication.getDFPNativeUnitID())) {
            summaryAdConsumer = new SummaryAdConsumer(getActivity(), getAdManager(),
                    getSelectedPerspective());
        }
        initViews(rootView, summaryAdConsumer);
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setAdapter(adapter);
        }

        // On recreation the counters and flags come back from the bundle written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            totalArticlesFetched = savedInstanceState.getInt("bundle_total_fetched");
            totalVisibleArticlesFetched = savedInstanceState.getInt("bundle_total_fetched_filtered");

            maxArticles = savedInstanceState.getInt("bundle_max_results");
            isDoneLoading = savedInstanceState.getBoolean("bundle_done_loading");
            int lastSelectedPerspective = savedInstanceState.getInt("selected_perspective");
            isFirstLoad = savedInstanceState.getBoolean("bundle_first_load");

            isVisible = savedInstanceState.getBoolean("bundle_is_visible");

            String lastSelectedTopic = savedInstanceState.getString("bundle_last_selected_topic", "");

            boolean hasSelectedTopicChanged = !lastSelectedTopic.equals(selectedTopicName);
            boolean hasTopicsChanged = hasTopicsChanged(savedInstanceState);

            // A changed perspective, selected topic or followed-topic list invalidates the saved
            // paging. Zeroing the counters makes onActivityCreated force a refresh.
            if (lastSelectedPerspective != getSelectedPerspective() || hasSelectedTopicChanged || hasTopicsChanged) {
                isFirstLoad = true;
                isDoneLoading = false;
                maxArticles = totalVisibleArticlesFetched = totalArticlesFetched = 0;

            } else {
                // Otherwise the clusters stored by onStop are reused; if none were stored, the
                // counters reset so a refresh follows.
                List<Clusters> cachedList = DataManager.getInstance().getClusters(selectedTabName, selectedTopicName, getSelectedPerspective());
                if (!cachedList.isEmpty()) {
                    if (activity.shouldShowPerspectives() && isVisible) {
                        activity.showPerspectives();
                    }
                    loadedClusters.addAll(cachedList);
                    adapter.addClusters(cachedList);
                    showProgress(false);
                } else {
                    isFirstLoad = true;
                    isDoneLoading = false;
                    maxArticles = totalVisibleArticlesFetched = totalArticlesFetched = 0;
                }

                // No fetch follows a restored finished state, so the footer or empty view is shown
                // right away.
                if (isDoneLoading) {
                    showAllDoneIfNeeded();
                }
            }
        } else {
            isFirstLoad = true;
        }

        // Reapplies the restored visibility so the ad consumer and perspectives view match it;
        // without saved state this passes false.
        setUserVisibleHint(isVisible);

        mSwipeToRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_view);
        mSwipeToRefresh.setColorSchemeColors(getResources().getColor(R.color.primary),
                getResources().getColor(R.color.secondary));
        mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeToRefresh.setRefreshing(true);
                // Pull-to-refresh forces only when nothing has been fetched yet; otherwise it goes
                // through the one-minute throttle.
                if (totalArticlesFetched == 0) {
                    refresh(true);
                } else {
                    refresh(false);
                }
            }
        });


        View loadingIndicator = LayoutInflater.from(getActivity()).inflate(R.layout.list_footer_loading, recyclerView, false);
        adapter.setLoadingIndicator(loadingIndicator);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Last visible position at the most recent ad fill; -1 until the first fill.
            int lastVisiblePosition = -1;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {


                // Ignore back scrolling
                if (dy<0){
                    return;
                }

                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int rvChildCount = recyclerView.getChildCount();
                int totalItemCount = linearLayoutManager.getItemCount();
                int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();

                // Needs at least one visible item, no fetch running and more pages left. For
                // example, first visible 20 plus 8 children plus 5 is 33, which exceeds 30 items
                // and requests 25 more.
                if (rvChildCount != 0 && !isDoneLoading && !isLoading && totalVisibleArticlesFetched > 0) {
                    if ((firstVisibleItemPosition + rvChildCount + LAZY_LOAD_THRESHOLD) > totalItemCount) {
                        fetchCount = 25;
                        getClusterData(true);
                    }
                }

                int currentLastVisible = linearLayoutManager.findLastVisibleItemPosition();
                // Fills on the first pass, or when the last visible index is a multiple of 5 and
                // has moved more than 5. For example, moving from 4 to 10 posts a fill, since 10 %
                // 5 == 0 and |10 − 4| = 6. Posting defers the fill until after this scroll
                // callback.
                if ((lastVisiblePosition == -1 || currentLastVisible % 5 == 0) && summaryAdConsumer != null && Math.abs(currentLastVisible - lastVisiblePosition) > LAZY_LOAD_THRESHOLD) {
                    lastVisiblePosition = currentLastVisible;
                    recyclerView.post(fillAdsRunnable);
                }
            }
        });
        resizeFont();

        return rootView;
    }

    private boolean hasTopicsChanged(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Also reassigns relatedTopics to the current favourites list; a missing saved list
            // counts as unchanged.
            ArrayList<Topic> lastTopics = savedInstanceState.getParcelableArrayList("related_topics");

            if (lastTopics != null) {
                relatedTopics = generateFavTopicsList();
                return !TopicDBAdapter.sameTopicLists(lastTopics, relatedTopics);
            }
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forces a load on first creation and whenever restoration left nothing visible, including
        // the resets in onCreateView.
        if (savedInstanceState == null || totalVisibleArticlesFetched == 0) {
            refresh(true);
        }
    }


    public void setListTaskCompleted() {
        // Goes through the view's message queue, so the spinner change runs on the UI thread
        // whichever callback calls this.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (mSwipeToRefresh.isRefreshing()) {
                    mSwipeToRefresh.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        if (summaryAdConsumer != null) {
            summaryAdConsumer.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the fetch; onReceived and onError also return early once the fragment is no
        // longer added.
        if (getClustersTask != null) {
            getClustersTask.cancel(true);
        }
        if (summaryAdConsumer != null) {
            summaryAdConsumer.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // An expired topic cache key resets the integer stored under the tab name to 0 and forces
        // a reload.
        if (CacheUtil.isCacheExpired(getTopicCacheKey())) {
            SharedPreference.writeInteger(selectedTabName, 0);
            refresh(true);
        }
    }

    private String getTopicCacheKey() {
        // The key joins tab name and perspective but not topic, so every topic in a tab shares one
        // timestamp and expiry, e.g. tab "T" with perspective 2 gives "SharePref_T2".
        return "SharePref_" + selectedTabName + getSelectedPerspective();
    }

    @Override
    public void onStop() {
        if (adapter != null) {
            // Saving here lets onCreateView reuse these clusters when the fragment is recreated
            // with the same selection.
            DataManager.getInstance().storeClusters(adapter.getClusters(), selectedTabName, selectedTopicName, getSelectedPerspective());
        }
        super.onStop();


    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            activity.showPerspectives();
        }
    }

    /**
     * Returns the new fetched total, or 0 when the fragment is detached and the response is
     * dropped.
     */
    public int onReceived(GetClustersTask.Response response) {
        LogUtils.LOGI("TASK", "Received response " + response);
        if (isRemoving() || !isAdded() || isDetached() || getActivity() == null) {
            return 0;
        }

        totalArticlesFetched += response.totalItemsFetchedInTask;
        totalVisibleArticlesFetched += response.totalFilteredItemsFetchedInTask;

        maxArticles = response.maxResults;

        // Done when the totals match; for example, pages of 10 and 25 against a maximum of 35 give
        // 35 == 35.
        isDoneLoading = totalArticlesFetched == maxArticles;

        // The first response hides progress, shows perspectives unless it is the My News topic,
        // and logs an analytics event with the total when visible. A later lazy response resets
        // the footer state to 0.
        if (isFirstLoad) {
            if (!isMyNewsTopic() && isVisible) {
                activity.showPerspectives();
            }
            showProgress(false);
            isFirstLoad = false;
            if (isVisible) {
                setupFlurryEvent(response.maxResults);
            }
        } else if (response.isLazyLoad) {
            adapter.onLoadingStateChanged(0);
        }

        //Update adapter
        if (totalVisibleArticlesFetched > 0) {
            // The adapter changes only when something passed filtering; the second argument is
            // true for non-lazy responses.
            showClusterData(response.data, !response.isLazyLoad);
        }
        setListTaskCompleted();

        isLoading = false;
        // Reaching the end, or having nothing visible, shows either the footer state or the empty
        // view.
        if (isDoneLoading || totalVisibleArticlesFetched == 0) {
            showAllDoneIfNeeded();

        }
        return totalArticlesFetched;
    }

    private void showAllDoneIfNeeded() {
        // State 2 when items are visible, otherwise the empty-state view.
        if (totalVisibleArticlesFetched > 0) {
            adapter.onLoadingStateChanged(2);
        } else {
            showEmptyText();
        }
    }

    /**
     * @param lazyLoad true when the next page is loaded while scrolling
     */
    public void getClusterData(boolean lazyLoad) {
        // Returns while a previous task is unfinished and not cancelled; refresh cancels first so
        // it always passes.
        if (getClustersTask != null &&
                (getClustersTask.getStatus() != AsyncTask.Status.FINISHED) &&
                !getClustersTask.isCancelled()) {
            return;
        }
        // check the internet connection before calling clusters API
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            if (isRemoving() || !isAdded() || isDetached()) {
                return;
            }

            // For the My News topic, if type-0 topics produce no URL, the empty state appears and
            // no request is sent.
            if (isMyNewsTopic() && !assertTopics()) {
                showEmptyText();
                return;
            }

            GetClustersTask.URLProvider urlProvider = new GetClustersTask.URLProvider() {
                @Override
                public String provideURL() {
                    // Read when the task asks for it, so it uses the current offset and page size.
                    return getApiUrl(totalArticlesFetched, fetchCount, getSelectedPerspective());
                }

                @Override
                public int getCurrentPerspective() {
                    LogUtils.LOGD("TASK GetClustersTask Current perspective %d", getSelectedPerspective());
                    return getSelectedPerspective();

                }

                @Override
                public void onEmptyResponse(final int perspective) {
                    // When a perspective comes back empty, the view moves on: newest goes to major
                    // and major to discussed, and any other perspective stays.
                    LogUtils.LOGD("TASK GetClustersTask onEmptyResponse %d", perspective);
                    final MainActivity activity = (MainActivity) getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final PerspectivesView perspectivesView = activity.getPerspectivesView();

                            int nextPerspective = getNextPerspective(perspective);
                            LogUtils.LOGD("TASK GetClustersTask onEmptyResponse changing perspective to %d", nextPerspective);
                            if (perspective!=nextPerspective) {
                                perspectivesView.setPerspective(nextPerspective, false);
                            }
                        }
                    });
                }

                private int getNextPerspective(int perspective) {
                    if (perspective == Constants.PERSPECTIVE_NEWEST) {
                        return Constants.PERSPECTIVE_MAJOR;
                    } else if (perspective == Constants.PERSPECTIVE_MAJOR) {
                        return Constants.PERSPECTIVE_DISCUESSED;
                    }
                    return perspective;
                }
            };

            // onSuccess hands off to onReceived. onError stops the spinner and clears isLoading,
            // then shows the network error when nothing is visible or resets the footer otherwise.
            getClustersTask = new GetClustersTask(getActivity(), lazyLoad,
                    urlProvider,
                    new TaskListener<GetClustersTask.Response>() {
                        @Override
                        public void onSuccess(GetClustersTask.Response result) {
                            LogUtils.LOGD("TASK GetClustersTask onSuccess %s", result);
                            onReceived(result);
                        }

                        @Override
                        public void onError() {
                            if (isRemoving() || !isAdded() || isDetached()) {
                                return;
                            }
                            setListTaskCompleted();
                            isLoading = false;
                            LogUtils.LOGI(TAG, " TASK Error ");
                            if (totalVisibleArticlesFetched == 0) {
                                showNetworkErrorText();
                                showProgress(false);
                            } else {
                                adapter.onLoadingStateChanged(0);
                            }
                        }
                    }, getSelectedPerspective());

            // Full-screen progress only for the first page; lazy pages use the footer loading
            // state 1 below.
            if (isFirstLoad) {
                showProgress(true);
            }

            // Set before execution so the scroll listener cannot start another fetch meanwhile.
            isLoading = true;
            LogUtils.LOGI(TAG, String.format("Task fetching: perspective: %d topic: %s",
                    getSelectedPerspective(), ""));

            if (lazyLoad) {
                adapter.onLoadingStateChanged(1);
            }

            // The thread-pool executor keeps this fetch from waiting behind other AsyncTasks on
            // the default serial executor.
            getClustersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    selectedTabName, Boolean.toString(!isUserAction && isVisible));

        } else {
            // Offline: the spinner stops, and only a non-lazy request shows the toast and error
            // view; a lazy one just logs to analytics.
            setListTaskCompleted();
            if (!lazyLoad) {
                Toast.makeText(getActivity(), R.string.check_internet_connection_, Toast.LENGTH_LONG).show();
                showNetworkErrorText();
            }
            AnalyticsManager.log("Network error reported");
        }
    }

    public boolean assertTopics() {
        final TopicDBAdapter topicDBAdapter = TopicDBAdapter.getInstance(getActivity());
        // Builds the My Topics URL from type-0 topics; an empty result means there is nothing to
        // request.
        String myTopics = CommonUtilities.
                getMyTopicUrl(topicDBAdapter.getTopicsByType(0));
        return !TextUtils.isEmpty(myTopics);
    }

    private void showNetworkErrorText() {
        // Replaces the list with the empty container showing the timeout text, a sad-face icon
        // above it and 16 dp padding.
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setText(getString(R.string.timeout_error));
        mEmptyTextTitle.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null,
                getResources().getDrawable(R.drawable.icon_sad_face),
                null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 16));
    }

    private void clearNotificationAfterSummaryWasLoaded() {
        if (getActivity().getIntent().getStringExtra("NOTIFICATION") != null) {
            getActivity().getIntent().putExtra("NOTIFICATION", (String) null);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Stores the hint, passes it to the ad consumer and makes the consumer active with the ad
        // manager when visible. activity is checked because the hint can arrive before it is set.
        isVisible = isVisibleToUser;
        if (summaryAdConsumer != null) {
            summaryAdConsumer.setVisible(isVisible);

            if (isVisible) {
                NativeAdsManager adManager = getAdManager();
                if (adManager != null) {
                    adManager.setActiveConsumer(summaryAdConsumer);
                }
            }
        }
        if (isVisible && activity != null) {
            activity.showPerspectives();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreateView; related topics are written only when present, and
        // a missing list later counts as unchanged.
        outState.putInt("bundle_total_fetched", totalArticlesFetched);
        outState.putInt("bundle_total_fetched_filtered", totalVisibleArticlesFetched);
        outState.putInt("bundle_max_results", this.maxArticles);
        outState.putBoolean("bundle_first_load", this.isFirstLoad);
        outState.putBoolean("bundle_done_loading", this.isDoneLoading);
        outState.putInt("selected_perspective", getSelectedPerspective());
        outState.putString("bundle_last_selected_topic", selectedTopicName);
        outState.putBoolean("bundle_is_visible", isVisible);
        if (relatedTopics != null) {
            outState.putParcelableArrayList("related_topics", relatedTopics);
        }
    }

    private void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    @Override
    void onInFeedSeen(int type) {
        // An in-feed item of the given type is removed only while this fragment is not visible.
        if (!isVisible) {
            adapter.removeGrowItem(type);
        }
    }

    @Override
    public void addMassiveInvitePromoter() {
        if (!isVisible) {
            return;
        }

        final MassiveInviteManager massiveInviteManager = MassiveInviteManager.getInstance(getContext());
        // The promoter is added only while visible, when the feature is supported and a challenge
        // is running but not yet won.
        if (MassiveInviteManager.isSupported() && massiveInviteManager.isChallengeGoing() && !massiveInviteManager
                .hasWonChallenge()) {
            if (adapter != null) {
                adapter.addGrowItem(new MassiveInvitePromoter());
            }
        }

    }

    @Override
    public void addMassiveInviteProgress() {
        if (!isVisible) {
            return;
        }
        // The progress item needs visibility and feature support, nothing else.
        if (!MassiveInviteManager.isSupported()) {
            return;
        }

        if (adapter != null) {
            adapter.addGrowItem(new MassiveInviteProgress(getActivity()));
        }
    }

    @Override
    void onListModeChanged() {
        // Existing ads are dropped before the ad manager handles the layout change.
        if (summaryAdConsumer != null) {
            summaryAdConsumer.clearAds();
        }

        if (getAdManager() != null) {
            getAdManager().onListModeChanged();
        }
    }

    @Override
    protected void onPerspectiveChanged(boolean isUserAction) {
        // Stored before super runs, so getClusterData reads the current value if the base class
        // starts a fetch; ads are then cleared and refilled at once.
        this.isUserAction = isUserAction;
        super.onPerspectiveChanged(isUserAction);
        if (summaryAdConsumer != null) {
            summaryAdConsumer.clearAds();
            fillAdsRunnable.run();
        }
    }
}
