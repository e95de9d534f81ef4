/*
 * Shows a user's soapbox posts in a RecyclerView. The entry list arrives through a local broadcast
 * whose action is BUNDLE_SP_ENTRIES, or from saved instance state. onDataReady turns each entry
 * into a view model through listModelFactory and replaces the adapter's contents. The adapter,
 * factory and action listener are built in onCreateView and must exist before any data is shown.
 * The broadcast receiver and the comments listener are attached only between onResume and onPause,
 * and the soapbox manager listener lives from onCreateView to onDestroyView.
 */
package com.elnovik.grow.userprofile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.BaseActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.BaseSoapboxAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import java.util.ArrayList;

public class UserPostsFragment extends BaseFragment implements SoapboxActionListenerProvider {
    /**
     * One string serves three purposes: the broadcast action, the key of the intent extra, and the
     * key under which entries are saved in instance state.
     */
    private static final String BUNDLE_SP_ENTRIES = "bundle_sp_entries";
    private static final String ACTION_PAGE_SELECT = "ACTION_PAGE_SELECT";

    RecyclerView recyclerView;
    SoapboxAdapter soapboxAdapter;

    /**
     * Holds the last list received or restored. It stays null until the first broadcast or
     * restore, and that null is what stops onSaveInstanceState from writing an empty key.
     */
    private ArrayList<SoapboxEntry> soapboxEntries;
    private LinearLayout bottomSheetView;
    private BaseSoapboxViewActionListener soapboxActionListener;
    private ListModelFactory listModelFactory;
    private SoapboxManager soapboxManager;
    private SoapboxManager.SoapboxListener soapboxListener;
    private CommentsManager commentsManager;
    /**
     * When a user is blocked, every entry by that author is taken out of the adapter. The null
     * check covers a callback that arrives before onCreateView has built the adapter.
     */
    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {
        @Override
        public void onUserBlocked(String authorNetworkID) {
            super.onUserBlocked(authorNetworkID);
            if (soapboxAdapter != null) {
                soapboxAdapter.removeEntriesWithAuthor(authorNetworkID);
            }

        }
    };

    /**
     * The snackbar is anchored to recyclerView, so it can only be shown once onCreateView has run.
     */
    private void showSnackbar(int resId) {
        Snackbar.make(recyclerView, resId, Snackbar.LENGTH_LONG).show();
    }

    public UserPostsFragment() {
    }

    /**
     * Builds one model per entry in list order and hands the whole list to setModels, so the
     * adapter shows exactly these entries, for example three entries give three models. An empty
     * list produces no models. The method relies on listModelFactory and soapboxActionListener,
     * which are only set in onCreateView.
     */
    private void onDataReady(ArrayList<SoapboxEntry> entries) {
        ArrayList<RecyclerViewModel> models = new ArrayList<>(entries.size());
        for (final SoapboxEntry soapboxEntry : entries) {
            SoapboxViewModel svModel = SoapboxViewModel.create(soapboxEntry);
            RecyclerViewModel entryModel = listModelFactory.createSoapbox(svModel, soapboxActionListener);
            models.add(entryModel);
        }
        soapboxAdapter.setModels(models);
    }

    /**
     * Broadcasts that arrive while the fragment is not added, or after its activity is destroyed,
     * are logged and dropped. This keeps onDataReady away from views and an activity that may no
     * longer be usable.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isAdded() == false || CommonUtilities.isActivityDestroyed(getActivity())) {
                LogUtils.LOGW("WARNING", "BroadcastReceiver while fragment detached");
            } else {
                if (intent.getAction().equals(BUNDLE_SP_ENTRIES)) {
                    // The received list is stored in soapboxEntries as well as displayed, so it
                    // can be saved and then replayed by onViewStateRestored.
                    soapboxEntries = intent.getParcelableArrayListExtra(BUNDLE_SP_ENTRIES);
                    UserPostsFragment.this.onDataReady(soapboxEntries);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        soapboxManager = managersProvider.getSoapboxManager();
        commentsManager = CommentsManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_posts, container, false);
        recyclerView = rootView.findViewById(R.id.recycler_view);

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter gets an empty list of ad consumers. init is called before the adapter is
        // attached to the RecyclerView.
        soapboxAdapter = new SoapboxAdapter(getContext(), managersProvider, new ArrayList<com.elnovik.nfa.AdConsumerV2>());
        soapboxAdapter.init();
        recyclerView.setAdapter(soapboxAdapter);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Sixteen is turned into a pixel size by getSizeInDp and used as the vertical gap between
        // items.
        int spacing = CommonUtilities.getSizeInDp(getContext(), 16);
        VerticalSpaceItemDecoration verticalSpaceItemDecoration = new VerticalSpaceItemDecoration(spacing);
        recyclerView.addItemDecoration(verticalSpaceItemDecoration);
        // The bottom sheet is looked up in the host activity's layout, not in this fragment's
        // view. The cast requires that view to be a LinearLayout, and all its text views are then
        // tinted.
        bottomSheetView = (LinearLayout) getActivity().findViewById(R.id.bottom_sheet);
        UIUtils.tintAllTextViews(bottomSheetView, ContextCompat.getColor(getContext(),
                R.color.comment_actions_default));

        BaseErrorHandler errorHandler = new BaseErrorHandler(getActivity(), recyclerView);

        // The action listener works on the adapter through the activity, the child fragment
        // manager and the error handler. The cast requires the host to be a BaseActivity.
        soapboxActionListener = new BaseSoapboxViewActionListener(soapboxAdapter, (BaseActivity) getActivity(),
                getChildFragmentManager(), errorHandler);
        listModelFactory = new ListModelFactory((BaseActivity) getActivity(), new ImageLoader(getContext()));
        // Sets the view the adapter falls back to when it holds no entries.
        soapboxAdapter.initEmptyModel(new EmptyViewData(getContext(), R.string.empty_state_live, R.drawable.ic_empty_state_live));

        // Registered here and removed in onDestroyView, so manager callbacks only reach the
        // adapter while this view exists.
        soapboxListener = new BaseSoapboxAdapterListener("", soapboxAdapter, this, recyclerView);
        soapboxManager.addListener(soapboxListener);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        soapboxAdapter.onResume();
        // Blocked authors are filtered out again on each resume, because blocks can happen while
        // the fragment is paused.
        soapboxAdapter.filterBlocked();
        commentsManager.addListener(commentsListener);
        // The receiver is registered only while the fragment is resumed. A list broadcast while it
        // is paused is never seen here.
        final IntentFilter intentFilter = new IntentFilter(BUNDLE_SP_ENTRIES);
        intentFilter.addAction(ACTION_PAGE_SELECT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        soapboxAdapter.onPause();
        commentsManager.removeListener(commentsListener);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On a fresh start the bundle is null, so no restore is attempted.
        if (savedInstanceState != null) {
            soapboxEntries = savedInstanceState.getParcelableArrayList(BUNDLE_SP_ENTRIES);
            // Entries are only saved once they have arrived
            if (soapboxEntries != null) {
                onDataReady(soapboxEntries);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (soapboxEntries != null) {
            outState.putParcelableArrayList(BUNDLE_SP_ENTRIES, soapboxEntries);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs after onPause has already unregistered the receiver. LocalBroadcastManager has
        // nothing left to remove, so the call returns without effect.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        soapboxManager.removeListener(soapboxListener);
    }

    @Override
    public SoapboxActionListener providerSoapboxListener() {
        return soapboxActionListener;
    }
}
