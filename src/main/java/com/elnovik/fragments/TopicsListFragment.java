/*
 * Shows a list of topics read from the database for one type, and switches between that list and
 * an empty-state view. The type comes from the fragment arguments and picks both the database
 * query and the empty-state title. The list reloads when the view is created, on resume and
 * whenever the fragment becomes visible to the user. Changes reported through the adapter callback
 * are written back to the database.
 */
package com.elnovik.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.model.Topic;
import com.elnovik.viewadapters.PopularTopicsAdapter;
import com.elnovik.viewadapters.TopicsAdapter;

import java.util.List;

public class TopicsListFragment extends Fragment implements PopularTopicsAdapter.OnTopicStateChangeListener {

    private static final String TAG = TopicsListFragment.class.getName();
    private RecyclerView recyclerView;
    private TopicDBAdapter topicDbAdapter;
    private int type;
    private View emptyView;

    public TopicsListFragment() {

    }

    /**
     * The type goes into the arguments bundle so it survives the system recreating the fragment.
     * onCreateView reads it back under the same key.
     */
    public static TopicsListFragment newInstance(int type) {
        TopicsListFragment fragment = new TopicsListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("toipcs_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A missing key yields 0. Type 0 picks the favorite empty-state title below, and any other
        // value picks the blocked title.
        type = getArguments().getInt("toipcs_type", 0);
        topicDbAdapter = TopicDBAdapter.getInstance(getActivity());

        View view = inflater.inflate(R.layout.fragment_topics_list, container, false);
        emptyView = view.findViewById(R.id.empty_view);
        ((TextView) emptyView.findViewById(R.id.text_empty_title)).setText(type == 0 ? R.string.empty_state_my_topics_list_favorite : R.string.empty_state_my_topics_list_blocked);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillFromDatabase(type);
    }

    @Override
    public void onResume() {
        super.onResume();
        fillFromDatabase(type);
    }

    /**
     * Each call builds a fresh TopicsAdapter, so every reload shows the current database rows. A
     * null or empty result hides the list and shows the empty view.
     */
    private void fillFromDatabase(int type) {

        List<Topic> topics = topicDbAdapter.getTopicsByType(type);
        if (topics == null || topics.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(new TopicsAdapter(getContext(), topics, this));
        }

    }

    @Override
    public void onTopicStateChanged(Topic topic, int state) {
        // State 0 marks the topic as followed and any other state marks it as not followed; for
        // example, state 1 stores followed as false. The row is then updated in the database.
        topic.setTopicType(state);
        if (topic.getTopicType() != 0)
            topic.setFollowed(false);
        else
            topic.setFollowed(true);

        topicDbAdapter.updateTopic(topic);

        // Only switches to the empty view. Nothing is reloaded here, so the count is whatever the
        // adapter holds after the change.
        if (recyclerView.getAdapter().getItemCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The hint can arrive before onCreateView, while the views and database adapter are
            // still unset. The reload is skipped until the view exists.
            if (recyclerView != null) {
                fillFromDatabase(type);
            }
        }
    }
}
