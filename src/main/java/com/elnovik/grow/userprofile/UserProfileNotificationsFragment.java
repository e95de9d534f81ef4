/*
 * Shows a notifications list with item dividers and switches between that list and an empty view.
 * The switch happens when the base class reports that profile data is ready, and it depends on
 * whether userEngagements holds anything. The displayName and isCurrentUser values come from
 * fragment arguments and are read in onCreate.
 */
package com.elnovik.grow.userprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.R;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.viewadapters.NotificationsAdapter;
import com.elnovik.views.DividerItemDecoration;

public class UserProfileNotificationsFragment extends BaseUserProfileFragment {

    private String displayName;
    private boolean isCurrentUser;

    private View emptyView;

    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLinearLayoutManager;
    private NotificationsAdapter mUserProfileAdapter;

    /**
     * This is an instance method, yet it builds and returns a separate new fragment. The argument
     * keys it writes are the same ones onCreate reads back.
     */
    public UserProfileNotificationsFragment newInstance(String displayName, boolean isCurrentUser) {
        UserProfileNotificationsFragment fragment = new UserProfileNotificationsFragment();
        Bundle args = new Bundle();
        args.putString("displayName", displayName);
        args.putBoolean("isCurrentUser", isCurrentUser);
        fragment.setArguments(args);
        return fragment;
    }

    public UserProfileNotificationsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, displayName stays null and isCurrentUser stays false.
        if (getArguments() != null) {
            displayName = getArguments().getString("displayName");
            isCurrentUser = getArguments().getBoolean("isCurrentUser");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_porfile_notifications, container, false);
        emptyView = rootView.findViewById(R.id.empty_view);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mUserProfileAdapter = new NotificationsAdapter(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mUserProfileAdapter);

        // The divider is drawn with an inset of 76, converted by getSizeInDp.
        DividerItemDecoration itemDecor = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL, CommonUtilities.getSizeInDp(getActivity(), 76), false);
        mRecyclerView.addItemDecoration(itemDecor);

        return rootView;
    }

    @Override
    void onUserProfileDataReady() {
        super.onUserProfileDataReady();

        // A null or empty userEngagements shows the empty view in place of the list. This needs
        // onCreateView to have run, because both views are used here.
        if (userEngagements == null || userEngagements.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole list is rebound on every resume.
        mUserProfileAdapter.notifyDataSetChanged();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
