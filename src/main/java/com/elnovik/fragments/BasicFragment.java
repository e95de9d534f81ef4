/*
 * Base for the news-list fragments: it owns a RecyclerView backed by a SummaryViewAdapter, shows
 * progress or empty states, and reacts to local broadcasts about topics, sources, list mode,
 * fonts, language, user data and perspective. The lifecycle sets the order of use: onAttach stores
 * the MainActivity, onCreate reads the tab and registers the receiver, then a subclass must call
 * initViews with its inflated layout before any data is shown. Subclasses implement fetchData and
 * pass results to showClusterData, which appends to loadedClusters and the adapter. getApiUrl and
 * setupFlurryEvent both branch on which string resource selectedTabName matches, and refresh
 * empties both lists so a subclass can load again.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.util.ViewPreloadSizeProvider;
import com.google.android.material.appbar.AppBarLayout;
import com.elnovik.ActionBarFragmentActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.database.ItemMetaDataDbAdapter;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.GrowManager;
import com.elnovik.grow.massiveinvite.MassiveInviteManager;
import com.elnovik.grow.userprofile.infeeds.InFeedItem;
import com.elnovik.grow.userprofile.infeeds.NextBadgeInFeedItem;
import com.elnovik.grow.userprofile.infeeds.TotalPointInFeedItem;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.Clusters;
import com.elnovik.model.InFeed;
import com.elnovik.model.Photo;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.Topic;
import com.elnovik.model.UserProfile;
import com.elnovik.nfa.SummaryAdConsumer;
import com.elnovik.tasks.RegisterNotificationIdTaskV7;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DividerItemDecoration;
import com.elnovik.viewadapters.v2.RecyclerViewPreloader;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.LongTapOnSummaryItemDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Also acts as the adapter's click listener, so row taps, comment taps and long presses arrive
 * here and open the item viewer or the long-tap dialog.
 */
public abstract class BasicFragment extends androidx.fragment.app.Fragment implements SummaryViewAdapter.SummaryClickListener {

    /**
     * Log tag passed to LogUtils; subclasses may overwrite it so their log lines are told apart.
     */
    protected String TAG = "BasicFragment";

    /**
     * Compared against string resources (all news, my topics, notifications, read later) to choose
     * the API URL, the refresh rule for topic changes and the analytics label.
     */
    protected String selectedTabName;
    protected String selectedTopicName;

    protected RecyclerView recyclerView;

    protected SummaryViewAdapter adapter;
    protected ImageLoader imgLoader;
    /**
     * Every cluster appended since the last refresh, in arrival order; getItemViewsIds builds the
     * viewer's navigation ids from it, and refresh clears it.
     */
    protected List<Clusters> loadedClusters;

    protected MainActivity activity;

    /**
     * Cached lazily by getApiUrl on first use for the My Topics / all topics feed, so the database
     * is queried once per fragment instance.
     */
    protected ArrayList<Topic> relatedTopics;

    protected ProgressBar progressBar;
    protected ViewGroup mEmpty;
    protected TextView mEmptyTextTitle, mEmptyTextSubtitle;
    /**
     * Mirrors the last value given to setUserVisibleHint.
     */
    protected boolean isVisible;

    /**
     * BroadcastReceiver handling local events about topics, sources, list mode, fonts and user data
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Each action below is tested with its own if, not else-if, so an intent runs every block
        // whose action matches; intents arriving after the fragment is removed are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded())
                return;

            LogUtils.LOGI(TAG, "New event " + intent.getAction());

            // On the My Topics tab any non-blocking topic change, or any change from the drawer on
            // any tab, forces a full reload; a block elsewhere only filters rows already loaded.
            if (intent.getAction().equals("event_topics_changed")) {
                boolean topicBlocked = intent.getBooleanExtra("topic_block", false);
                boolean fromDrawer = intent.getBooleanExtra("event_from_drawer", false);
                if ((selectedTabName.equals(
                        getString(R.string.my_topics)) && !topicBlocked) || fromDrawer) {
                    refresh(true);

                } else if (adapter != null) {
                    if (topicBlocked) {
                        // Filtering in place avoids a network reload; if it removes the last
                        // cluster the empty view replaces the list.
                        adapter.filterBlockedTopics();

                        if (adapter.getClusters().isEmpty())
                            showEmptyText();

                    }
                }
            }

            // A plain source change reloads, while a blocked source is removed from the loaded
            // rows and falls back to the empty view when none remain.
            if (intent.getAction().equals("event_sources_changed")) {
                if (!intent.getBooleanExtra("blocked_source", false))
                    refresh(true);
                else {
                    adapter.filterBlockedSources();
                    if (adapter.getClusters().isEmpty())
                        showEmptyText();
                }
            }



            if (intent.getAction().equals("event_list_mode")) {
                // Re-reads the stored mode before swapping decorations, since
                // updateRecyclerDecoration picks the decoration from mListMode.
                mListMode = UIUtils.getListMode(context);
                updateRecyclerDecoration();
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty())
                        showEmptyText();
                    onListModeChanged();
                    adapter.onListModeChanged();

                }

            }

            if (intent.getAction().equals("event_font")) {
                resizeFont();
            }

            if (intent.getAction().equals("event_remove_gi")) {
                LogUtils.LOGI(TAG, "New event : remove grow item");
                // Without the extra, 3002 is passed through to removeGrowItem as the type.
                int type = intent.getIntExtra("grow_item_type", 3002);
                if (adapter != null) {
                    adapter.removeGrowItem(type);
                }
            }

            if (intent.getAction().equals("event_language_changed")) {
                LogUtils.LOGI(TAG, "New event : lang changed");
                // Drops the data cached for this tab, topic and perspective, so the refresh that
                // follows cannot reuse clusters fetched in the old language.
                DataManager.getInstance()
                        .getClusters(selectedTabName, selectedTopicName, getSelectedPerspective()).clear();
                refresh(true);

            }


            if (intent.getAction().equals("EVENT_UP_DATA")) {
                LogUtils.LOGI(TAG, "New event user profile ");
                UserProfile up = intent.getParcelableExtra("bundle_up");
                if (up != null && adapter != null) {
                    // When the intent carries in-feed descriptors, each one is turned into an item
                    // and added only if GrowManager allows it; otherwise at most one item is
                    // picked at random below.
                    if (intent.getExtras().containsKey("bundle_infeeds")) {
                        List<InFeed> infeeds = intent.getParcelableArrayListExtra("bundle_infeeds");
                        for (InFeed infeed : infeeds) {
                            InFeedItem gi = InFeedItem.create(up, infeed);

                            if (GrowManager.canAddItem(gi))
                                adapter.addGrowItem(gi);
                        }
                    } else {

                        // Only draws of 1 or 2 go on to add an item, so most profile updates add
                        // nothing here.
                        int rand = CommonUtilities.randInt(1, 10);
                        if (rand <= 2) {
                            Badge badge = InFeedItem.getNextUpdateBadge(up);
                            // Example: a next badge at 0.5 progress yields a next-badge card; at
                            // 0.3, or with no badge, a total-points card is offered instead.
                            if (badge != null && badge.getProgress(up) >= 0.4) {
                                InFeed infeed = new InFeed(InFeed.TYPE_NEXT_BADGE);
                                NextBadgeInFeedItem growItem = new NextBadgeInFeedItem(up, infeed, badge);
                                if (GrowManager.canAddItem(growItem))
                                    adapter.addGrowItem(growItem);
                            } else {
                                InFeed infeed = new InFeed(InFeed.TYPE_TOTAL_POINTS);
                                TotalPointInFeedItem growItem = new TotalPointInFeedItem(up, infeed);
                                if (GrowManager.canAddItem(growItem))
                                    adapter.addGrowItem(growItem);
                            }
                        }

                    }
                }
            }

            // Handles the same action as the earlier list-mode block and runs after it,
            // re-applying the decoration and rebinding every row with notifyDataSetChanged.
            if (intent.getAction().equals("event_list_mode")) {
                mListMode = UIUtils.getListMode(context);
                if (adapter != null) {
                    if (adapter.getClusters().isEmpty())
                        showEmptyText();
                    updateRecyclerDecoration();
                    adapter.notifyDataSetChanged();
                }

            }

            if (intent.getAction().equals("EVENT_READ_ITEM_CHANGED") || intent.getAction().equals("EVENT_ITEM_TAGGED")) {
                LogUtils.LOGI(TAG, "New event : read state changed");
                // Reloads read-later ids and the read cluster map from the database, then rebinds
                // just the changed article when the intent names one; -1 means no id was sent.
                updateReadItems();

                long id = intent.getLongExtra("itemID", -1);

                if (adapter != null && id != -1) {
                    adapter.notifyOnArticleChanged(id);
                }

            }

            if (intent.getAction().equals("event_infeed_seen")) {
                int type = intent.getIntExtra("type", -1);

                // Passed straight to the onInFeedSeen hook; -1 arrives when the intent has no
                // type.
                onInFeedSeen(type);
            }

           if (intent.getAction().equals("massive_invite_active")) {

                MassiveInviteManager manager = MassiveInviteManager.getInstance(getContext());

                // Nothing is added until the manager has a status; a started challenge gets the
                // progress card, otherwise the promoter card, both hooks that do nothing in this
                // base class.
                if (manager.getStatus() != null) {
                    if (manager.hasUserStartedChallenge()) {
                        addMassiveInviteProgress();
                    } else {
                        addMassiveInvitePromoter();
                    }
                }

            }


           if (intent.getAction().equals("event_perspective_changed")) {

               // Checked again here because onPerspectiveChanged and refresh both rely on an
               // attached fragment.
               if(!isAdded() || isDetached()) {
                   return;
               }

                boolean isUserAction = intent.getBooleanExtra("user_action", false);

                // The hook runs before the reload so a subclass can update its own state for the
                // new perspective first.
                onPerspectiveChanged(isUserAction);
                refresh(true);
            }



        }
    };

    /**
     * Holds the value from UIUtils.getListMode: 0 selects the spacing decoration, any other value
     * the divider; resizeFont also reads 1 to pick the collapsed font size.
     */
    int mListMode;
    protected SwipeRefreshLayout mSwipeToRefresh;
    private ViewPreloadSizeProvider<Photo> preLoadSizeProvider;
    private RecyclerView.ItemDecoration spaceDecoration;
    private RecyclerView.ItemDecoration dividerDecoration;


    /**
     * Delegates to the attached MainActivity, so it needs onAttach to have run; it feeds getApiUrl
     * and the DataManager cache key.
     */
    protected int getSelectedPerspective() {

        return activity.getSelectedPerspective();
    }

    /**
     * Empty hook called before the reload on a perspective change; subclasses override it.
     */
    protected void onPerspectiveChanged(boolean isUserAction) {

    }

     /**
      * Both decorations are removed before one is added, so repeated mode switches never stack
      * spacing and dividers; it does nothing before initViews has set recyclerView.
      */
     private void updateRecyclerDecoration() {
        if (recyclerView != null) {
            recyclerView.removeItemDecoration(spaceDecoration);
            recyclerView.removeItemDecoration(dividerDecoration);

            if (mListMode == 0)
                recyclerView.addItemDecoration(spaceDecoration);
            else
                recyclerView.addItemDecoration(dividerDecoration);

        }
    }

    /**
     * Called from onResume and on read or tag events so read-later and read markers stay in step
     * with the database.
     */
    protected void updateReadItems() {
        List<Long> readItemIds = ItemMetaDataDbAdapter.getInstance(getActivity()).getReadLaterItemsIds();
        HashMap readClustersMap = ItemMetaDataDbAdapter.getInstance(getActivity())
                .getReadClusterMap();

        if (adapter != null) {
            adapter.updateReadItems(readItemIds, readClustersMap);
        }
    }

    /**
     * Update font size according to preference value
     */
    public void resizeFont() {
        // A missing preference reads as 0.
        final int preferenceFontSize = SharedPreference.readInteger("font_size", 0);
        mListMode = UIUtils.getListMode(getActivity());
        int collapsedFontSize = preferenceFontSize;
        // In list mode 1 the collapsed-size preference is read instead of the regular one.
        if (mListMode == 1)
            collapsedFontSize = SharedPreference.readInteger("font_size_collapsed", 0);
        int fontPixelSize = (int) getActivity().getResources().getDimensionPixelSize(R.dimen.text_size_big);

        float fontSize = CommonUtilities.pixelsToSp(getActivity(), fontPixelSize);

        // The adapter applies the size to its rows; before initViews there is no adapter and
        // nothing changes.
        if (adapter != null)
            adapter.updateFontSize();

    }

    /**
     * Clears the loaded clusters; subclasses reload the data
     */
    public void refresh(boolean doLoadCluster) {
        // Needs onCreate (which creates loadedClusters) and initViews (which creates adapter) to
        // have run, since both are dereferenced without a null check.
        loadedClusters.clear();
        adapter.clear();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A restored instance that was hidden when saved is hidden again through a new
        // transaction, and its tab comes from the saved bundle, defaulting to All News.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("hidden", false)) {
                getFragmentManager().

                        beginTransaction().

                        hide(this).

                        commit();
            }

            selectedTabName = savedInstanceState.getString("selected_tab", getString(R.string.all_news));


        } else {
            // First creation takes the tab from the activity set in onAttach, which the fragment
            // lifecycle runs before onCreate.
            selectedTabName = activity.getSelectedTab();
        }


        // The receiver is registered here and unregistered in onDestroy, so it stays live while
        // the fragment is hidden or in the back stack.
        IntentFilter filter = new IntentFilter("event_topics_changed");
        filter.addAction("event_font");
        filter.addAction("EVENT_READ_ITEM_CHANGED");
        filter.addAction("event_list_mode");
        filter.addAction("event_sources_changed");
        filter.addAction("event_remove_gi");
        filter.addAction("event_language_changed");
        filter.addAction("EVENT_UP_DATA");
        filter.addAction("event_infeed_seen");
        filter.addAction("massive_invite_active");
        filter.addAction("EVENT_ITEM_TAGGED");
        filter.addAction("event_perspective_changed");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

        mListMode = UIUtils.getListMode(getActivity());

        // The image loader is built with the list mode current at creation time.
        imgLoader = new ImageLoader(getActivity(), mListMode);

        // Created here rather than in initViews so refresh and showClusterData can use it once
        // views exist.
        loadedClusters = new ArrayList<>(50);


    }

    /**
     * Depends on initViews: recyclerView and mEmpty are used without null checks, while
     * progressBar may be absent from the layout.
     */
    public void showProgress(boolean show) {
        LogUtils.LOGI("SHOW_PROG", "" + show);

        if (show) {
            recyclerView.setVisibility(View.GONE);

            hideEmptyText();

            if (progressBar != null)

                progressBar.setVisibility(View.VISIBLE);
        } else {
            //if no items were fetched then don't show the recycler view
            if (mEmpty.getVisibility() != View.VISIBLE) {
                // The list returns only when showEmptyText has not run since, so an empty result
                // keeps the empty view in place after loading ends.
                recyclerView.setVisibility(View.VISIBLE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

        }

    }



    /**
     * Subclasses load their data here and deliver it through showClusterData.
     */
    public abstract void fetchData();



    @Override
    public void onResume() {
        super.onResume();

        // Read states may change on other screens while this fragment is paused, so they are
        // reloaded and every row rebound on return.
        updateReadItems();

        if (adapter != null) {
            //sync list status
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so no broadcast reaches a destroyed fragment; clearing scroll
        // listeners also drops the image preloader added in initViews.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        if (recyclerView != null)
            recyclerView.clearOnScrollListeners();
        super.onDestroy();
    }

    /**
     * Subclasses call this with their inflated layout; the layout must supply recycler_view,
     * empty_view and text_empty_title, while the progress bar, subtitle and swipe view are checked
     * for null where used.
     */
    public void initViews(View v, SummaryAdConsumer adConsumer) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);

        progressBar = (ProgressBar) v.findViewById(R.id.progress_bar_fragment);
        mEmpty = (ViewGroup) v.findViewById(R.id.empty_view);
        mEmptyTextTitle = (TextView) v.findViewById(R.id.text_empty_title);
        mEmptyTextSubtitle = (TextView) v.findViewById(R.id.text_empty_subtitle);
        mSwipeToRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_view);


        preLoadSizeProvider = new ViewPreloadSizeProvider<>();
        adapter = new SummaryViewAdapter(getActivity(), adConsumer, this, preLoadSizeProvider);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());

        recyclerView.setLayoutManager(llm);

        // Spacing for the VerticalSpaceItemDecoration, computed once here from 16 through
        // CommonUtilities.getSizeInDp.
        int size = CommonUtilities.getSizeInDp(getContext(), 16);

        spaceDecoration = new VerticalSpaceItemDecoration(size);
        dividerDecoration = new DividerItemDecoration(getContext());

        // Both decorations exist by this point, so the current list mode can be applied before the
        // adapter is attached.
        updateRecyclerDecoration();

        recyclerView.setAdapter(adapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);



        // Inflated without a parent and handed to the adapter as its loading-completed footer; the
        // same view is kept in allDoneView.
        View endOfFeedView = LayoutInflater.from(getActivity()).inflate(R.layout.all_done_view, null, false);

        allDoneView = endOfFeedView;
        adapter.setLoadingCompletedView(endOfFeedView);


        //end adapter setup
        RecyclerViewPreloader<Photo> preLoader = new RecyclerViewPreloader<>(adapter, preLoadSizeProvider, 3);
        // The preloader shares the adapter's size provider, so image sizes measured on bound rows
        // guide what is fetched ahead during scrolling.
        recyclerView.addOnScrollListener(preLoader);
    }


    private View allDoneView;

    /**
     * Hiding the empty view also brings back the perspective selector when the activity says it
     * should be shown.
     */
    public void hideEmptyText() {
        mEmpty.setVisibility(View.GONE);

        if(activity.shouldShowPerspectives()) {
            activity.showPerspectives();
        }
    }

    public void showEmptyText() {


        // The list is hidden first, so the empty view takes its place until hideEmptyText and
        // showProgress(false) bring the list back.
        recyclerView.setVisibility(View.GONE);
        mEmpty.setVisibility(View.VISIBLE);
        mEmptyTextTitle.setText(getEmptyTextTitle());
        // The subtitle view is optional in layouts, so it is filled only when present.
        if (mEmptyTextSubtitle != null) {

            mEmptyTextSubtitle.setText(getEmptyTextSubtitle());
        }
        mEmptyTextTitle.setVisibility(View.VISIBLE);
        // The drawable goes above the title; the default getEmptyDrawable returns null, which
        // leaves no image.
        mEmptyTextTitle.setCompoundDrawablesWithIntrinsicBounds(null, getEmptyDrawable(), null, null);
        mEmptyTextTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));

        // Only a fragment the user can see expands the app bar, so background tabs do not move the
        // shared toolbar.
        if (isVisible()) {
            onEmptyViewShown();
        }
    }

    protected void onEmptyViewShown() {
        // Expanding the app bar keeps the empty message from sitting under a collapsed toolbar; it
        // is skipped when the activity has no appbar view.
        AppBarLayout toolbar = (AppBarLayout) activity.findViewById(R.id.appbar);
        if (toolbar != null) {
            toolbar.setExpanded(true);
        }
    }

    protected boolean isShowingEmptyView() {
        return mEmpty.getVisibility() == View.VISIBLE;
    }

    /**
     * Chooses the endpoint from the tab: All News, My Topics with all topics, Notifications, or
     * else the topic named by selectedTopicName, with page, count and perspective passed along.
     */
    public String getApiUrl(int pageNumber, int itemCount, int perspective) {

        String url = "";

        LocaleManager localeManager = LocaleManager.getInstance();

        if (selectedTabName.equals(getResources().getString(R.string.all_news)))
            url = localeManager.getAllNewsURL(pageNumber, itemCount, perspective);
        else if (selectedTabName.equals(getResources().getString(R.string.my_topics)) &&
                selectedTopicName.equals(getResources().getString(R.string.all_topics))) {
            // My Topics uses favourite topics of types 0 and 3, loaded once and then reused from
            // relatedTopics.
            if (relatedTopics == null)
                relatedTopics = generateFavTopicsList();

            url = localeManager.getMyTopicsURL(pageNumber, itemCount, perspective, relatedTopics);
        } else if (selectedTabName.equals(getResources().getString(R.string.notifications))) {
            url = localeManager.getNotificationsURL(pageNumber, itemCount);


            // Example: if the activity was opened with summaryID 42, the notifications URL gets
            // "?summaryID=42" appended; 0 or a missing extra adds nothing.
            long summaryId = getActivity().getIntent().getLongExtra("summaryID", 0);
            if (summaryId != 0)
                url += "?summaryID=" + summaryId;
        } else {
            url = localeManager.getTopicURL(pageNumber, itemCount, selectedTopicName, perspective);
        }

        LogUtils.LOGI("Api URL :", url);


        return url;
    }

    /**
     * Returns the database topics whose type is 0 or 3, cast to ArrayList for relatedTopics and
     * getMyTopicsURL.
     */
    public ArrayList<Topic> generateFavTopicsList() {

        TopicDBAdapter topicDbAdapter = TopicDBAdapter.getInstance(getActivity());

        List<Integer> types = new ArrayList<>();
        types.add(0);
        types.add(3);

        return (ArrayList) topicDbAdapter.getTopicsByTypeIn(types);

    }

    /**
     * Stores the host as MainActivity so later calls such as getSelectedPerspective and
     * showPerspectives can use it; any other host throws a ClassCastException carrying the
     * context's string.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " This fragment activity " +
                    "must be TabsFragmentActivity ");
        }

    }

    /**
     * Both checks match the tab name against string resources ignoring case.
     */
    public boolean isMyNewsTopic() {
        return selectedTabName.equalsIgnoreCase(getString(R.string.my_topics));
    }

    public boolean isSavedItemsTopic() {
        return selectedTabName.equalsIgnoreCase(getString(R.string.read_later));
    }




    /**
     * loadedClusters grows on every call, even when the adapter is cleared for a related-topics
     * change; the empty view is hidden on each call, whether or not the list holds rows.
     */
    public void showClusterData(List<Clusters> clusters, boolean isRelatedTopicsChanged) {

        loadedClusters.addAll(clusters);

        if (isRelatedTopicsChanged) {
            adapter.clear();
        }

        adapter.addClusters(clusters);


        hideEmptyText();


    }



    /**
     * Logs one "User changed view" event with the item count and a view label chosen by the tab,
     * matched ignoring case; an unknown tab is reported as one of My Topics with the tab name as
     * topic.
     */
    protected void setupFlurryEvent(int count) {

        EventParameter countEventParams = EventParameter.from("Number of items in view", count);

        String event = "User changed view";
        if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.all_news))) {
            EventParameter viewParam = EventParameter.from("View", "All News");
            AnalyticsManager.log(event, countEventParams, viewParam);
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.my_topics))) {
            EventParameter viewParam = EventParameter.from("View", "My News");
            AnalyticsManager.log(event, countEventParams, viewParam);
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.read_later))) {
            EventParameter viewParam = EventParameter.from("View", "Saved items");
            AnalyticsManager.log(event, countEventParams, viewParam);
        } else if (selectedTabName.equalsIgnoreCase(getResources().getString(R.string.notifications))) {
            EventParameter viewParam = EventParameter.from("View", "Notifications");
            AnalyticsManager.log(event, countEventParams, viewParam);
        } else {
            EventParameter viewParam = EventParameter.from("View", "One of My Topics");
            EventParameter topicParam = EventParameter.from("Topic", selectedTabName);
            AnalyticsManager.log(event, countEventParams, viewParam, topicParam);
        }


    }


    /**
     * Returns the first manager of a host that implements INativeAdActivity; other hosts, or a
     * null list, give null.
     */
    public NativeAdsManager getAdManager() {
        if (getActivity() instanceof NativeAdsManager.INativeAdActivity) {
            List<NativeAdsManager> managers = ((NativeAdsManager.INativeAdActivity) getActivity())
                    .getManagers();
            if (managers != null)
                return managers.get(0);
        }
        return null;
    }

    @Override
    public void onRelatedItemClicked(RelatedItems relatedItems,
                                     Clusters cluster) {

        // The viewer gets the ids of all loaded items so it can page through the feed, plus
        // whether the adapter is showing clusters.
        CommonUtilities.onRelatedItemClicked(getActivity(), relatedItems, cluster, getItemViewsIds(), adapter.isShowingCluster());


    }

    @Override
    public void onLatestCommentClick(RelatedItems item, long topicId) {

        CommonUtilities.startItemViewActivity(getContext(), item, topicId, getItemViewsIds(), adapter.isShowingCluster());
    }

    @Override
    public void onRelatedItemLongClickListener(RelatedItems relatedItems, final Clusters cluster) {


        // The dialog is shown only for clusters whose filedUnder is set; otherwise the long press
        // does nothing.
        final LongTapOnSummaryItemDialog longTapSummaryDialog = LongTapOnSummaryItemDialog.newInstance(cluster);
        if (cluster.filedUnder != null) {

            longTapSummaryDialog.show(getActivity().getSupportFragmentManager(), "dialog");
            longTapSummaryDialog
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // On dismiss, changes made in the dialog are broadcast as the same
                            // topic and source events this receiver handles, so every registered
                            // list updates itself.
                            try {
                                ActionBarFragmentActivity act = (ActionBarFragmentActivity) longTapSummaryDialog
                                        .getActivity();

                                if (longTapSummaryDialog.hasChangedTopics()) {
                                    Intent topHumsTopicsBlockedIntent = (new Intent(
                                            "event_topics_changed"));
                                    topHumsTopicsBlockedIntent.putExtra("topic_block", longTapSummaryDialog.hasBlockedTopics());
                                    LocalBroadcastManager.getInstance(act).sendBroadcast(
                                            topHumsTopicsBlockedIntent);
                                    // A topic change also starts RegisterNotificationIdTaskV7.
                                    new RegisterNotificationIdTaskV7(getActivity()).execute();
                                }
                                if (longTapSummaryDialog.hasChangedSource()) {
                                    Intent topHumsTopicsBlockedIntent = (new Intent(
                                            "event_sources_changed"));
                                    topHumsTopicsBlockedIntent.putExtra("blocked_source", longTapSummaryDialog.hasBlockedSource());
                                    LocalBroadcastManager.getInstance(act).sendBroadcast(
                                            topHumsTopicsBlockedIntent);
                                }

                            } catch (ClassCastException exception) {
                                // A host that is not an ActionBarFragmentActivity ends up here;
                                // the stack trace is printed and no event is sent.
                                exception.printStackTrace();
                            }
                        }
                    });
            AnalyticsManager.log("Long-top menu opened for item");
        }

    }


    /**
     * Example: three loaded clusters, one with no related items and one whose shown item is a
     * video, give a one-element array holding the third cluster's shown item id.
     */
    protected long[] getItemViewsIds() {
        ArrayList<Long> itemIds = new ArrayList<>();
        for (int i = 0; i < loadedClusters.size(); i++) {
            if (loadedClusters.get(i).getRelatedItems().size() != 0 && !loadedClusters.get(i).getShowedItem().isVideo())
                itemIds.add(loadedClusters.get(i).getShowedItem().getItemID());
        }

        long[] itemIdsArray = new long[itemIds.size()];
        int i = 0;
        for (Long l : itemIds) {
            itemIdsArray[i++] = l;
        }
        // In the Hebrew app build the array order is reversed.
        if (ElnoVikApplication.isHebrewApp())
            CommonUtilities.reverse(itemIdsArray);
        return itemIdsArray;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The saved tab and hidden flag are read back in onCreate; the topic is saved here under
        // selected_topic.
        outState.putString("selected_topic", selectedTopicName);
        outState.putString("selected_tab", selectedTabName);
        outState.putBoolean("hidden", isHidden());

    }

    /**
     * Title and subtitle shown by showEmptyText; the subtitle is set only when the layout has a
     * subtitle view.
     */
    public abstract String getEmptyTextTitle();

    public abstract String getEmptyTextSubtitle();

    /**
     * Override to show an image above the empty title; null shows none.
     */
    public Drawable getEmptyDrawable() {
        return null;
    }


    /**
     * Empty hook run on a list-mode event before the adapter is told of the change.
     */
    void onListModeChanged() {

    }

    void onInFeedSeen(int type) {
        //sub classes can complete this method
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Kept in step with the framework's hint for subclasses; showEmptyText checks isVisible()
        // instead.
        isVisible = isVisibleToUser;
    }

    /**
     * Called when the massive invite challenge has started; subclasses add the progress card.
     */
    public void addMassiveInviteProgress() {

    }

    /**
     * Called when an invite status exists but the challenge has not started; subclasses add the
     * promoter card.
     */
    public void addMassiveInvitePromoter() {

    }


}
