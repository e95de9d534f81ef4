package com.elnovik.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

    public PopularTopicsListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        topicDbAdapter = TopicDBAdapter.getInstance(getActivity());
        View view = inflater.inflate(R.layout.fragment_topics_list, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        fillPopularTopics();
        return view;
    }

    private void fillPopularTopics() {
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
            popularTopicTask.execute(new String[0]);
        } else {
            Snackbar.make(recyclerView, R.string.connection_error, Snackbar.LENGTH_LONG).show();
        }
    }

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
            if (recyclerView != null) {
                fillPopularTopics();
            }
        }
    }
}
