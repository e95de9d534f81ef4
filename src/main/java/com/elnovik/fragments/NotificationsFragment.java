/*
 * Shows a list of notifications that merges the user's engagements and content clusters, with a
 * loading spinner and an empty state. Data is first restored from the shared DataManager cache. It
 * is fetched again through a background task when the cache is empty or older than five seconds.
 * onSuccess stores the fresh result back into the cache, turns it into view models and stamps
 * fetchTime. fetchTime and the hidden flag are saved with the instance state, so a recreated
 * fragment keeps its hidden state and its expiry clock.
 */
package com.elnovik.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.data.DataManager;
import com.elnovik.model.Clusters;
import com.elnovik.model.UserEngagement;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.GetNotificationDataTask;
import com.elnovik.tasks.GetNotificationDataTask.Mapper;
import com.elnovik.tasks.GetNotificationDataTask.NotificationsResponse;
import com.elnovik.tasks.GetUserProfileTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.viewadapters.NotificationsAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.NotificationRecyclerViewModel;
import com.elnovik.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class NotificationsFragment extends Fragment implements TaskListener<NotificationsResponse> {
    private List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models;
    private View emptyView;
    private NotificationsAdapter notificationsAdapter;
    private TextView emptyViewTitle;
    private GetNotificationDataTask<NotificationsResponse> getNotificationData;
    private Mapper<NotificationsResponse> mapper;
    private MainActivity mainActivity;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private boolean isVisible;
    private long fetchTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Re-applies the hidden state saved in onSaveInstanceState, since a re-created fragment
        // would otherwise come back visible.
        if (savedInstanceState != null && savedInstanceState.getBoolean("hidden", false))
            getFragmentManager().beginTransaction().hide(this).commit();
        models = new ArrayList<>();
        // Combines the profile task's response with the cluster list into one result. When the
        // profile response is null, only the clusters are set.
        mapper = new Mapper<NotificationsResponse>() {
            @Override
            public NotificationsResponse map(GetUserProfileTask.Response userProfileResponse, List<Clusters> clusters) {
                NotificationsResponse response = new NotificationsResponse();
                if (userProfileResponse != null) {
                    response.engagements = userProfileResponse.engagements;
                    response.userProfile = userProfileResponse.userProfile;
                    response.inFeeds = userProfileResponse.inFeeds;
                }
                response.clusters = clusters;
                return response;
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached here so setUserVisibleHint can hide the activity's perspectives even before the
        // view exists.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);
        if(savedInstanceState != null) {
            fetchTime = savedInstanceState.getLong("fetchTime");
        }
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_fragment);
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyViewTitle = (TextView) rootView.findViewById(R.id.text_empty_title);
        emptyViewTitle.setText(getString(R.string.empty_state_notifications));
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        notificationsAdapter = new NotificationsAdapter(getActivity());
        recyclerView.setAdapter(notificationsAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1,
                CommonUtilities.getSizeInDp(getActivity(), 76), false));
        // Shows cached data immediately when it is present and fresh. Otherwise it shows the
        // spinner and fetches, so the list is never filled from stale cache.
        models = transform(restoreData());
        if (models == null || models.isEmpty() || hasDataExpired()) {
            fetchDataAsync();
        } else {
            notificationsAdapter.setData(models);
        }
        // Re-applies the last visibility hint now that the view exists, so the perspectives are
        // hidden if the fragment was already visible.
        setUserVisibleHint(this.isVisible);
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment refreshes only stale data. Hiding it marks engagements as seen,
        // because the user has left the list.
        if(!hidden && hasDataExpired()) {
            fetchDataAsync();
        }
        if(hidden) {
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        }
    }

    private boolean hasDataExpired() {
        // Data counts as expired once more than 5000 ms (five seconds) have passed since the last
        // successful fetch recorded in fetchTime.
        return DateTimeUtil.millisSince(fetchTime) > 5000L;
    }

    private NotificationsResponse restoreData() {
        return DataManager.getInstance().getNotificationData();
    }

    private void storeData(NotificationsResponse res) {
        DataManager.getInstance().storeNotificationData(res);
    }

    private void fetchDataAsync() {
        // Cancels a fetch still in progress so that only the newest task's result is used.
        if (getNotificationData != null && getNotificationData.getStatus() == AsyncTask.Status.RUNNING)
            getNotificationData.cancel(true);
        // Only the spinner stays visible while loading. onSuccess or showEmptyView then picks the
        // final view.
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        getNotificationData = new GetNotificationDataTask<>(getContext(), this, mapper);
        getNotificationData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSuccess(NotificationsResponse result) {
        // The raw response is cached before it is transformed, so a re-created view can restore it
        // without fetching again.
        storeData(result);
        models = transform(result);
        // Stamped only on success. After an error the old time stays, so the next show or view
        // creation fetches again once it is past the limit.
        fetchTime = System.currentTimeMillis();
        if (models == null || models.isEmpty()) {
            showEmptyView();
        } else {
            notificationsAdapter.setData(models);
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    private List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> transform(NotificationsResponse response) {
        List<NotificationRecyclerViewModel<?, RecyclerView.ViewHolder>> models = new ArrayList<>();
        if (response != null) {
            // Engagement rows need both a profile and engagements. They are added before cluster
            // rows, so engagements appear at the top of the list.
            if (response.userProfile != null && response.engagements != null) {
                for (UserEngagement engagement : response.engagements) {
                    models.add(NotificationRecyclerViewModel.createModel(getContext(), engagement, response.userProfile));
                }
            }
            for (Clusters clusters : response.clusters) {
                models.add(NotificationRecyclerViewModel.createModel(getContext(), clusters, null));
            }
        }
        return models;
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // Also hides the spinner, since this is the final state after a fetch that returned
        // nothing.
        progressBar.setVisibility(View.GONE);
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_notifications_empty_state);
        emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        emptyViewTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));
    }

    @Override
    public void onError() {
        // Only removes the spinner. The list and empty view stay as fetchDataAsync left them.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows on resume so that content which depends on the current time or state is
        // redrawn.
        notificationsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate (hidden) and onCreateView (fetchTime).
        outState.putBoolean("hidden", isHidden());
        outState.putLong("fetchTime", this.fetchTime);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getNotificationData != null) {
            // Cancels the background task so its result is not delivered to a destroyed fragment.
            getNotificationData.cancel(true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is kept so onCreateView can replay it. When visible, the activity's
        // perspectives view is hidden, as this list does not use it.
        this.isVisible = isVisibleToUser;
        if (isVisibleToUser && mainActivity != null) {
            mainActivity.hidePerspectives();
        }
    }

}
