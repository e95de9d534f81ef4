/*
 * Shows one community feed, chosen by the "mailbox" argument, as a swipe-to-refresh list with
 * native ads mixed in. onCreateView builds the adapter, its single ad consumer and the listeners.
 * fetchDataAsync then subscribes to SoapboxManager.getFeed, keeps the view models that
 * canDisplayViewModel accepts, turns them into list models and hands them to the adapter in one
 * setModels call. The isVisible flag, set through setUserVisibleHint, gates FAB toggling and ad
 * filling while scrolling, and the identity dialog; becoming visible refreshes a stale feed and
 * becoming hidden marks engagements as seen. Registrations are paired by lifecycle: the broadcast
 * receiver across onCreate/onDestroy, the feed listener across onCreateView/onDestroyView, and the
 * comments listener across onResume/onPause.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elnovik.BaseActivity;
import com.elnovik.LoginActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.BaseSoapboxAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.LoginIdentity;
import com.elnovik.nfa.DefaultFeedConsumer;
import com.elnovik.nfa.SoapboxAdConsumer;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;

import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment containing the community messages list.
 */

public class CommunityListFragment extends BaseFragment implements SoapboxActionListenerProvider {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private ListModelFactory listModelFactory;
    private SoapboxAdapter soapboxAdapter;
    /**
     * Registered with soapboxManager at the end of onCreateView and removed in onDestroyView, so
     * it only hears feed events while a view exists.
     */
    private SoapboxManager.SoapboxListener soapboxListener;
    /**
     * Passed to every list model built in onSuccess and returned by providerSoapboxListener; null
     * until onCreateView runs.
     */
    private SoapboxActionListener soapboxActionListener;

    private SwipeRefreshLayout swipeToRefresh;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Set just before fillAdsRunnable is posted and cleared at the end of its run, so at most one
     * fill is queued at a time.
     */
    private boolean postedFillRunnable;//use to prevent multiple render calls to fill ads
    /**
     * Only setUserVisibleHint writes this; it stays false until the first hint arrives.
     */
    private boolean isVisible;//use to prevent props from firing off in non visible state

    private CommentsManager commentsManager;

    private CommunityFragment parentFragment;

    /**
     * Saved in onSaveInstanceState and restored in onCreate so the staleness check in
     * onVisibilityChanged survives recreation; only a successful fetch updates it.
     */
    private long fetchTime;// time of the last successful fetch, in milliseconds
    private String mailbox;

    private DefaultFeedConsumer adConsumer;

    SoapboxManager soapboxManager;

    /**
     * The feed name goes into the arguments under "mailbox", the key onCreate reads, so it is
     * restored along with the fragment.
     */
    public static CommunityListFragment getInstance(String feedName) {
        CommunityListFragment communityListFragment = new CommunityListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mailbox", feedName);
        communityListFragment.setArguments(bundle);
        return communityListFragment;
    }

    /**
     * Attached only between onResume and onPause.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onLogin(boolean showMessage, boolean actionTaken,ArrayList<LoginIdentity> recognizedIdentities) {
            // Shows the chooser only when the login produced an action and at least one recognized
            // identity, and only while this page is visible, so a hidden page opens no dialog.
            if (actionTaken && recognizedIdentities != null && !recognizedIdentities.isEmpty()) {
                if (isVisible) {
                    ChooseIdentityDialog.newInstance(recognizedIdentities).show(getFragmentManager(), "choose_identity");
                }

            }
        }

        @Override
        public void onUserBlocked(String authorNetworkId) {
            super.onUserBlocked(authorNetworkId);

            // The adapter is null until onCreateView, so a block before then removes nothing here.
            if (soapboxAdapter != null) {
                soapboxAdapter.removeEntriesWithAuthor(authorNetworkId);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers are fetched here because onCreateView and onResume use them.
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(getContext());

        if (savedInstanceState != null) {
            // Re-hides the fragment if onSaveInstanceState recorded it as hidden.
            if (savedInstanceState.getBoolean("hidden", false)) {
                getFragmentManager().beginTransaction().hide(this).commit();
            }
            fetchTime = savedInstanceState.getLong("fetchTime", 0);
        }

        IntentFilter intentFilter = new IntentFilter("event_font");
        intentFilter.addAction("event_language_changed");
        intentFilter.addAction("event_new_community_entry");
        // Registered here and unregistered in onDestroy, so the receiver outlives view recreation;
        // onReceive guards against delivery while detached.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                eventReceiver, intentFilter);

        // Requires arguments set through getInstance; without them getArguments returns null and
        // this line throws.
        mailbox = getArguments().getString("mailbox");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_view);
        swipeToRefresh.setColorSchemeColors(getResources().
                getColor(R.color.primary), getResources().getColor(R.color.secondary));
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_fragment);

        // Null when the fragment is not nested, which the scroll listener checks; a parent of
        // another type fails the cast.
        parentFragment = (CommunityFragment) getParentFragment();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Change animations are off so notify calls on existing rows, such as the full-range
        // change after a font event, redraw in place without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (!isVisible) {
                    return;
                }

                if (parentFragment != null) {
                    // Scrolling toward later items (dy > 0) hides the FAB, scrolling back shows
                    // it, and a dy of 0 leaves it as it is.
                    if (dy > 0) {
                        parentFragment.hideFAB();
                    } else if (dy < 0) {
                        parentFragment.showFAB();
                    }
                }

                int itemPosition = linearLayoutManager.findLastVisibleItemPosition();
                // Checks for ads only when the last visible position is a multiple of 5. At
                // position 10 a fill is posted if the consumer reports missing ads; at 12 nothing
                // happens. The flag stops a second post while one is pending.
                if (((itemPosition % 5) == 0) && !postedFillRunnable) {
                    if (adConsumer != null && adConsumer.missingAdsCount() > 0) {
                        postedFillRunnable = true;
                        // Posting moves the fill out of the scroll callback to a later pass of the
                        // main loop.
                        recyclerView.post(fillAdsRunnable);
                    }
                }
            }
        });

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        // The consumer is built first and given to the adapter as its only consumer, then pointed
        // back at the adapter once the adapter exists.
        adConsumer = new SoapboxAdConsumer(getContext(), getAdManager());

        soapboxAdapter = new SoapboxAdapter(getActivity(), managersProvider, Collections.singletonList(adConsumer));
        soapboxAdapter.init();
        recyclerView.setAdapter(soapboxAdapter);

        adConsumer.setAdapter(soapboxAdapter);


        int spacing = CommonUtilities.getSizeInDp(getContext(), 16);
        VerticalSpaceItemDecoration decoration = new VerticalSpaceItemDecoration(spacing);
        recyclerView.addItemDecoration(decoration);

        // Requires the host activity to be a BaseActivity; errors from row actions are reported
        // through a handler anchored on recyclerView.
        soapboxActionListener = new BaseSoapboxViewActionListener(soapboxAdapter, (BaseActivity) getActivity(),
                getChildFragmentManager(), new BaseErrorHandler(getActivity(), recyclerView));
        listModelFactory = new ListModelFactory((BaseActivity) getActivity(), new ImageLoader(getContext()));
        // Passing this lets the adapter listener reach providerSoapboxListener.
        soapboxListener = new BaseSoapboxAdapterListener(mailbox, soapboxAdapter, this, recyclerView);

        // A pull always forces a refetch, which clears the list first.
        swipeToRefresh.setOnRefreshListener(() -> {
            swipeToRefresh.setRefreshing(true);
            refresh();
        });


        // A hint delivered before the view existed found adConsumer null. Replaying the stored
        // value hands visibility to the new consumer and, if visible, makes it the ad manager's
        // active consumer.
        setUserVisibleHint(isVisible);

        // Set before the first fetch so an empty result has a placeholder.
        soapboxAdapter.initEmptyModel(new EmptyViewData(getContext(), R.string.empty_state_live, R.drawable.ic_empty_state_live));
        // Not forced, so existing rows are not cleared first.
        fetchDataAsync(false);
        soapboxManager.addListener(soapboxListener);
        return view;
    }

    public void startSignInActivity(int actionType, boolean shouldGetResult) {
        Intent signInIntent = new Intent(getActivity(), LoginActivity.class);
        signInIntent.putExtra("login_activity_action_type", actionType);
        if (shouldGetResult) {
            startActivityForResult(signInIntent, Constants.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            startActivity(signInIntent);
        }
    }

    /**
     * Every refresh path (swipe, language change, staleness) forces a refetch.
     */
    private void refresh() {
        fetchDataAsync(true);
    }

    private void fetchDataAsync(boolean forceRefresh) {
        // stopRefresh hides this again; doFinally runs it after success, error or disposal. The
        // subscription joins disposables so it can be disposed with the fragment.
        progressBar.setVisibility(View.VISIBLE);
        if (forceRefresh) {
            soapboxAdapter.clear();
        }
        disposables.add(soapboxManager.getFeed(mailbox, forceRefresh).doFinally(this::stopRefresh)
                .subscribeWith(new DisposableSingleObserver<List<SoapboxViewModel>>() {
                    @Override
                    public void onSuccess(List<SoapboxViewModel> soapboxViewModels) {
                        // Set only on success, so a failed fetch keeps the previous time and the
                        // next visibility check still sees the feed as stale.
                        fetchTime = System.currentTimeMillis();
                        ArrayList soapboxArrayList = new ArrayList<>();//use soapbox arraylist to reduce the number of notify calls then switch the arraylist out of adapter
                        for (SoapboxViewModel soapboxView : soapboxViewModels) {
                            if (soapboxManager.canDisplayViewModel(soapboxView)) {
                                // Example: 10 view models with 3 rejected by canDisplayViewModel
                                // yield 7 list models, all set with one setModels call.
                                soapboxArrayList.add(listModelFactory.createSoapbox(soapboxView, soapboxActionListener));
                            }
                        }
                        soapboxAdapter.setModels(soapboxArrayList);
                        // Only success makes the list visible.
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors are only logged; the list stays as it was, which is empty if the
                        // fetch was forced.
                        LogUtils.LOGD("Error fetching soapbox entries");
                    }
                }));
    }

    public void stopRefresh() {
        progressBar.setVisibility(View.GONE);
        // Resetting the swipe indicator is posted to the list's queue rather than done inside the
        // Rx callback.
        recyclerView.post(() -> {
            if (swipeToRefresh.isRefreshing()) {
                swipeToRefresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        recyclerView.clearOnScrollListeners();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
                eventReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with addListener in onCreateView, so the manager stops calling a listener tied to
        // the destroyed list.
        soapboxManager.removeListener(soapboxListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to re-hide the fragment after recreation.
        outState.putBoolean("hidden", isHidden());
        outState.putLong("fetchTime", fetchTime);
    }

    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts can arrive after the fragment detaches; handling one then would touch a
            // missing activity.
            if (!isAdded() || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver" + " while fragment detached");
                return;
            }
            if (intent.getAction().equals("event_font") && soapboxAdapter != null) {
                // A font change rebinds every row without refetching.
                soapboxAdapter.notifyItemRangeChanged(0, soapboxAdapter.getItemCount());
            }
            if (intent.getAction().equals("event_language_changed")) {
                // A language change refetches with force, clearing the list first.
                refresh();
            }
        }
    };

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before the null check so onCreateView can replay it once adConsumer exists.
        isVisible = isVisibleToUser;
        if (adConsumer != null) {
            adConsumer.setVisible(isVisible);
            if (isVisible) {
                NativeAdsManager adManager = getAdManager();
                if (adManager != null) {
                    // Only becoming visible changes the active consumer; hiding leaves the
                    // manager's choice as it was.
                    adManager.setActiveConsumer(adConsumer);
                }
            }
        }
    }

    @Override
    protected void onVisibilityChanged() {
        super.onVisibilityChanged();
        if (!isVisible) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        } else {
            // Refreshes when DateTimeUtil.hoursSince reports more than one hour since fetchTime: a
            // result of 2 refreshes, a result of 1 does not.
            if (DateTimeUtil.hoursSince(fetchTime) > 1) {
                refresh();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Comment events are only heard while resumed; the adapter is paused and resumed
        // alongside.
        commentsManager.removeListener(commentsListener);
        soapboxAdapter.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        commentsManager.addListener(commentsListener);
        soapboxAdapter.onResume();
        // Blocks made while paused reach no listener here, so the adapter's blocked filter runs
        // again on every resume.
        soapboxAdapter.filterBlocked();
    }

    public NativeAdsManager getAdManager() {
        // Requires the host activity to implement NativeAdsManager.INativeAdActivity with the
        // NativeAdsManager first in getManagers; otherwise a cast fails.
        return (NativeAdsManager) ((NativeAdsManager.INativeAdActivity) getActivity()).getManagers().get(0);
    }

    @Override
    public SoapboxActionListener providerSoapboxListener() {
        return soapboxActionListener;
    }


    private Runnable fillAdsRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the fill when the fragment is detached; the flag is cleared either way so a
            // later scroll can post again.
            if (getActivity() != null) {
                if (getAdManager() != null) {
                    getAdManager().fillConsumer(adConsumer);
                }
            }
            postedFillRunnable = false;
        }
    };

}
