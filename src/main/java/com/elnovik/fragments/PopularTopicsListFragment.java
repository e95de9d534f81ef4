/*
 * Shows topics in a RecyclerView: the popular list, taken from a cache or the network, or
 * autocomplete results that follow the search field. Two GetPopularTopicTask fields track the
 * popular fetch and the current search, and each new search cancels the previous one. When the
 * field is cleared, the search is cancelled and the popular list returns. Follow and unfollow
 * changes from the adapter callback are written to TopicDBAdapter. The popular list is refilled
 * whenever the fragment becomes visible after its view exists.
 */
package com.elnovik.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.tasks.GetPopularTopicTask;
import com.elnovik.tasks.TaskListener;
import com.elnovik.utilities.CacheUtil;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.NetworkUtil;
import com.elnovik.utilities.SharedPreference;
import com.elnovik.viewadapters.PopularTopicsAdapter;

import java.util.List;

public class PopularTopicsListFragment extends Fragment
        implements PopularTopicsAdapter.OnTopicStateChangeListener {

    private static final String TAG = PopularTopicsListFragment.class.getName();
    private RecyclerView recyclerView;
    private TopicDBAdapter topicDbAdapter;
    private GetPopularTopicTask popularTopicTask;
    private GetPopularTopicTask searchTopicTask;
    /**
     * Shown in place of the list when a search returns no topics; showTopicsFound switches between
     * the two.
     */
    private View emptyView;

    public PopularTopicsListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        topicDbAdapter = TopicDBAdapter.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_topics_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = view.findViewById(R.id.empty_view);
        EditText searchField = (EditText) view.findViewById(R.id.search_topics);
        searchField.setVisibility(View.VISIBLE);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The list is shown first on every edit, so an earlier "no results" view clears
                // while the new query runs.
                showTopicsFound(true);
                // Empty text cancels any pending search and goes back to the popular list.
                if (TextUtils.isEmpty(s)) {
                    if (searchTopicTask != null) {
                        searchTopicTask.cancel(true);
                        searchTopicTask = null;
                    }
                    fillPopularTopics();
                } else {
                    searchTopics(s.toString());
                }
            }
        });
        fillPopularTopics();
        return view;
    }

    /**
     * Lists the topics that start with the query (autocomplete), with the same actions as the popular ones
     */
    private void searchTopics(final String query) {
        // Cancels the task for the previous text before starting one for the new text.
        if (searchTopicTask != null) {
            searchTopicTask.cancel(true);
        }
        // Passes true here, where the popular fetch passes false, and sends the query as the task
        // argument.
        searchTopicTask = new GetPopularTopicTask(getActivity(), true,
                new TaskListener<List<Topic>>() {
                    @Override
                    public void onSuccess(List<Topic> topics) {
                        // The result can arrive after the fragment is detached, and getString or
                        // getContext would then fail, so it returns early.
                        if (CommonUtilities.isActivityDestroyed(getActivity()) ||
                                !isAdded()) {
                            return;
                        }
                        recyclerView.setAdapter(new PopularTopicsAdapter(getContext(), topics,
                                PopularTopicsListFragment.this));
                        ((TextView) emptyView.findViewById(R.id.text_empty_title))
                                .setText(getString(R.string.no_results_custom_topic, query));
                        // An empty result shows the empty view, titled with the query.
                        showTopicsFound(!topics.isEmpty());
                    }

                    @Override
                    public void onError() {
                        LogUtils.LOGI(TAG, "searchTopicTask onError");
                    }
                });
        searchTopicTask.execute(query);
    }

    private void showTopicsFound(boolean found) {
        // Exactly one of the list and the empty view is visible.
        recyclerView.setVisibility(found ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(found ? View.GONE : View.VISIBLE);
    }

    private void fillPopularTopics() {
        // The cache is used only while "popular_topic_cache_time" has not expired. If the cached
        // list is null, the network is used instead.
        if (!CacheUtil.isCacheExpired("popular_topic_cache_time")) {
            List<Topic> topics = getCachedTopics();
            if (topics != null) {
                PopularTopicsAdapter adapter = new PopularTopicsAdapter(getContext(), topics, this);
                recyclerView.setAdapter(adapter);
            } else {
                // get network data
                fetchTopics();
            }
        } else {
            // get network data cached results are expired
            fetchTopics();
        }
    }

    private void fetchTopics() {
        if (NetworkUtil.isNetworkAvailable(getActivity())) {
            // Only a running task is cancelled; a finished or pending one is simply replaced.
            if (popularTopicTask != null &&
                    popularTopicTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                popularTopicTask.cancel(true);
                popularTopicTask = null;
            }
            popularTopicTask = new GetPopularTopicTask(getActivity(), false,
                    new TaskListener<List<Topic>>() {
                        @Override
                        public void onSuccess(List<Topic> topics) {
                            if (CommonUtilities.isActivityDestroyed(getActivity()) ||
                                    !isAdded()) {
                                return;
                            }
                            PopularTopicsAdapter adapter = new PopularTopicsAdapter(getContext(),
                                    topics,
                                    PopularTopicsListFragment.this);
                            recyclerView.setAdapter(adapter);
                        }

                        @Override
                        public void onError() {
                            LogUtils.LOGI(TAG, "popularTopicTask onError");
                        }
                    });
            // Popular topics take no query, so the argument array is empty.
            popularTopicTask.execute(new String[0]);
        } else {
            // Without network the current list stays as it is and only a snackbar is shown.
            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Parses the "popular_topics_result" string from SharedPreference. Returns null when the cache
     * has expired or the stored string is null or empty.
     */
    public List<Topic> getCachedTopics() {
        String cachedResults = null;
        if (!CacheUtil.isCacheExpired("popular_topic_cache_time")) {
            cachedResults = SharedPreference.readString("popular_topics_result", null);
            if (!TextUtils.isEmpty(cachedResults)) {
                return GetPopularTopicTask.parseTopicsResult(cachedResults,
                        TopicDBAdapter.getInstance(getActivity()));
            }
        }
        return null;
    }

    @Override
    public void onTopicStateChanged(Topic topic, int newTopicState) {
        // State 0 marks a followed topic. The row is updated or created by topic name.
        topic.setTopicType(newTopicState);
        // topic type 0 means the topic is followed
        topic.setFollowed(newTopicState == 0);
        TopicDBAdapter adapter = TopicDBAdapter.getInstance(getActivity());
        adapter.updateOrCreate(topic.getTopicName(), topic.isFollowed(), topic.getTopicType());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The visibility hint can arrive before onCreateView, while recyclerView is still
            // null, so filling is skipped then.
            if (recyclerView != null) {
                fillPopularTopics();
            }
        }
    }
}
