/*
 * Lists the clusters of one search result and reacts only to plain taps on items. newInstance
 * serializes the result to JSON with Gson and stores it next to the query in the arguments.
 * onCreateView parses the result back and fills a SummaryViewAdapter in search mode; when there
 * are no clusters it shows a message naming the query. A tap collects the shown item ID of each
 * cluster, in order, and passes them to CommonUtilities along with the tapped item.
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

import com.google.gson.Gson;
import com.elnovik.R;
import com.elnovik.model.Clusters;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.SearchArticleModel;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.viewadapters.v2.SummaryViewAdapter;

import java.util.List;

/**
 * Results of an article search as search cards; a card tap opens the article as the feed does
 */
public class SearchResultsFragment extends Fragment implements SummaryViewAdapter.SummaryClickListener {

    public static final String TAG = "search_results";
    private SummaryViewAdapter adapter;

    public static SearchResultsFragment newInstance(String query, SearchArticleModel result) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        // Stored as a JSON string rather than a Parcelable, so the result is rebuilt from the
        // arguments each time the view is created.
        bundle.putString(Constants.BUNDLE_SEARCH_RESULT, new Gson().toJson(result));
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_results, container, false);
        SearchArticleModel result = new Gson().fromJson(getArguments().getString(Constants.BUNDLE_SEARCH_RESULT), SearchArticleModel.class);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SummaryViewAdapter(getActivity(), null, this, null, SummaryViewAdapter.MODE_SEARCH);
        recyclerView.setAdapter(adapter);
        // Clusters are added even when the list is empty; an empty result only adds the visible
        // message below.
        adapter.addClusters(result.getClusters());
        if (result.getClusters().isEmpty()) {
            TextView emptyText = view.findViewById(R.id.text_empty_title);
            emptyText.setVisibility(View.VISIBLE);
            // The query fills the placeholder of the no-results text; for example, a search for
            // "cats" names "cats" in the message.
            emptyText.setText(getString(R.string.no_results_custom_topic, getArguments().getString("query")));
        }
        return view;
    }

    @Override
    public void onRelatedItemClicked(RelatedItems relatedItems, Clusters cluster) {
        List<Clusters> clusters = adapter.getClusters();
        // One ID per cluster, in adapter order, taken from the item each cluster currently shows;
        // for example, three clusters give an array of three IDs.
        long[] ids = new long[clusters.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = clusters.get(i).getShowedItem().getItemID();
        }
        CommonUtilities.onRelatedItemClicked(getActivity(), relatedItems, cluster, ids, adapter.isShowingCluster());
    }

    /**
     * Long presses and latest-comment taps do nothing in search results.
     */
    @Override
    public void onRelatedItemLongClickListener(RelatedItems relatedItems, Clusters cluster) {
    }

    @Override
    public void onLatestCommentClick(RelatedItems relatedItems, long itemID) {
    }
}
