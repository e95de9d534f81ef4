/*
 * Shows one pager page per saved topic, with matching tabs that it injects into the activity's app
 * bar. A local broadcast rebuilds the pager whenever topics change. initPager reloads the topic
 * list from the database and shows either an empty state or the pager. It creates the adapter on
 * the first call and swaps data into it on later calls. The pager adapter adds an "all topics"
 * page and mirrors page order for right-to-left layouts. The fragment also shows or hides the
 * activity's perspectives view as its visibility and topic count change.
 */
package com.elnovik.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.MainActivity;
import com.elnovik.ManageTopicsActivity;
import com.elnovik.R;
import com.elnovik.database.TopicDBAdapter;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Topic;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.views.PerspectivesView;

import java.util.List;

public class MyTopicsFragment extends Fragment {

    private PerspectivesView perspectives;

    /**
     * The cast assumes the fragment is only ever attached to MainActivity, whose
     * showPerspectives/hidePerspectives and app bar are used below.
     */
    private MainActivity activity;
    private ViewPager viewPager;
    private List<Topic> favTopics;
    private View emptyView;
    private TextView emptyViewTitle;
    private TabLayout tabLayout;
    private TextView emptySubtitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered in onCreate and unregistered in onDestroy, so the receiver outlives view
        // recreation and keeps listening while the fragment instance exists.
        IntentFilter filter = new IntentFilter("event_topics_changed");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, filter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any topics-changed broadcast rebuilds the pager from a fresh database read rather
            // than applying a delta.
            if (intent.getAction().equals("event_topics_changed")) {
                initPager();
            }
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_topics, container, false);
        // Loaded here so that the page listener and onHiddenChanged have a list before initPager
        // replaces it with the same query.
        favTopics = TopicDBAdapter.getInstance(getActivity()).getTopicsByType(0);
        perspectives = (PerspectivesView) getActivity().findViewById(R.id.perspectives);
        emptyView = rootView.findViewById(R.id.empty_view);
        emptyViewTitle = (TextView) rootView.findViewById(R.id.text_empty_title);
        emptySubtitle = (TextView) rootView.findViewById(R.id.text_empty_subtitle);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current page alive, so neighbouring summaries are
        // ready when swiping.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The adapter inserts its "all topics" entry into this same list object, so a page
                // position indexes the list the pages were built from.
                AnalyticsManager.log("User opened tab My Topics", EventParameter.from("Topic", favTopics.get(position).getTopicName()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        AppBarLayout appBar = (AppBarLayout) activity.findViewById(R.id.appbar);
        // The tab bar is inflated against the activity's app bar and inserted at index 1, below
        // its first child. onDestroyView removes it again so a recreated view does not add a
        // second bar.
        tabLayout = (TabLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, appBar, false);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white_alpha),
                ContextCompat.getColor(getActivity(), R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));

        appBar.addView(tabLayout, 1);

        // Runs after tabLayout exists, because initPager may change its visibility and link it to
        // the pager.
        initPager();
        return rootView;
    }

    public void initPager() {
        // Re-queries on every call, so both first setup and broadcast-triggered refreshes see
        // current data.
        List<Topic> favTopics = TopicDBAdapter.getInstance(getActivity()).getTopicsByType(0);
        this.favTopics = favTopics;
        if (favTopics == null || favTopics.isEmpty()) {
            showEmptyView();
        } else {
            hideEmptyView();
            // While hidden, the tabs and perspectives stay untouched; onHiddenChanged applies them
            // when the fragment is shown.
            if(!isHidden()) {
                activity.showPerspectives();
                tabLayout.setVisibility(View.VISIBLE);
            }
            if (viewPager != null) {
                MyTopicsAdapter pagerAdapter = (MyTopicsAdapter) viewPager.getAdapter();
                // A null adapter means this is the first pager setup for this view. Later calls
                // reuse the adapter and just hand it the new list.
                if (pagerAdapter == null) {
                    MyTopicsAdapter adapter =
                            new MyTopicsAdapter(getChildFragmentManager(), this.favTopics);
                    // The tab layout is linked before the adapter is set, and it builds its tabs
                    // from the adapter once setAdapter runs.
                    tabLayout.setupWithViewPager(viewPager);
                    viewPager.setAdapter(adapter);
                    // In right-to-left layouts the adapter reverses positions, so the last pager
                    // position holds the first topic. Selecting it starts the user on the leading
                    // page, which is the "all topics" page when one was added.
                    if(CommonUtilities.isRTL()) {
                        viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                        TabLayout.Tab firstTab = tabLayout.getTabAt(viewPager.getAdapter().getCount() - 1);
                        if (firstTab != null) {
                            firstTab.select();
                        }
                    }
                } else {
                    // setTopics inserts the "all topics" entry into the new list. The notify call
                    // then rebuilds every page because getItemPosition returns POSITION_NONE.
                    pagerAdapter.setTopics(this.favTopics);
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Tabs are linked and shown only when visible with topics. Otherwise they are hidden and
        // unlinked from the pager so they stop tracking it.
        if(!hidden && !favTopics.isEmpty()) {
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
            tabLayout.setupWithViewPager(null);
        }
        // Perspectives are switched only when becoming visible. Hiding leaves them for whichever
        // fragment is shown next.
        if(!hidden) {
            if(favTopics.isEmpty()) {
                activity.hidePerspectives();
            } else {
                activity.showPerspectives();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_my_topics, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the topic manager through the activity so that the activity, not this fragment,
        // receives the result for MANAGE_TOPICS_REQ_CODE.
        if (item.getItemId() == R.id.menu_add_topic) {
            Intent intent = new Intent(getActivity(), ManageTopicsActivity.class);
            getActivity().startActivityForResult(intent, Constants.MANAGE_TOPICS_REQ_CODE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
        Drawable drawable =
                ContextCompat.getDrawable(getActivity(), R.drawable.ic_mytopics_empty_state);
        emptyViewTitle.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
        emptyViewTitle.setCompoundDrawablePadding(CommonUtilities.getSizeInDp(getActivity(), 32));
        // The branch chooses between a "no results" message with perspectives shown, and the full
        // empty-state title and subtitle with perspectives hidden.
        if(!favTopics.isEmpty()) {
            emptySubtitle.setText("");
            emptyViewTitle.setText(R.string.no_results_my_topics);
            if(!isHidden())
                activity.showPerspectives();
        } else {
            emptyViewTitle.setText(getString(R.string.empty_state_my_topics_title));
            emptySubtitle.setText(getString(R.string.empty_state_my_topics_subtitle));
            if(!isHidden())
                activity.hidePerspectives();
        }
    }

    private void hideEmptyView() {
        viewPager.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only acts once the view and pager exist and the fragment is attached. It forwards
        // visibility to the current page when that page is a SummaryViewFragment.
        if (isVisibleToUser && viewPager != null && isAdded()) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            // Tag under which the pager adapter stores the page fragment
            String tag = "android:switcher:" + R.id.view_pager + ":" + viewPager.getCurrentItem();
            Fragment fragment = childFragmentManager.findFragmentByTag(tag);
            if (fragment instanceof SummaryViewFragment) {
                fragment.setUserVisibleHint(isVisibleToUser);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (viewPager != null)
            viewPager.clearOnPageChangeListeners();
        // Detaches the injected tab bar from the activity's app bar, undoing the insertion made in
        // onCreateView.
        if (tabLayout != null && tabLayout.getParent() instanceof ViewGroup)
            ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
    }

    /**
     * Builds one SummaryViewFragment per topic name, using the perspective currently selected in
     * the activity's perspectives view.
     */
    private class MyTopicsAdapter extends FragmentStatePagerAdapter {
        private List<Topic> topics;

        MyTopicsAdapter(FragmentManager fragmentManager, List<Topic> topics) {
            super(fragmentManager);
            this.topics = topics;
            initTopics();
        }

        public void setTopics(List<Topic> topics) {
            this.topics = topics;
            initTopics();
        }

        /**
         * Mutates the caller's list. For example, three topics become four pages with "all topics"
         * at index 0. A single topic gets no extra page, since an aggregate of one topic adds
         * nothing.
         */
        private void initTopics() {
            Topic topic = new Topic();
            topic.setTopicName(getString(R.string.all_topics));
            if (topics.size() > 1)
                topics.add(0, topic);
        }

        @Override
        public Fragment getItem(int position) {
            // Mirrors positions for right-to-left layouts. With four topics, pager position 0 maps
            // to list index 3 and position 3 maps to index 0. getPageTitle applies the same
            // mapping so titles match pages.
            if(CommonUtilities.isRTL())
                position = getCount() - 1 - position;
            String topicName = topics.get(position).getTopicName();
            return SummaryViewFragment.getInstance(perspectives.getSelectedPerspective(), topicName);
        }

        @Override
        public int getCount() {
            // Reports zero for a null or empty list, so the pager shows no pages instead of
            // indexing into missing data.
            return topics == null || topics.isEmpty() ? 0 : topics.size();
        }

        public CharSequence getPageTitle(int position) {
            if (CommonUtilities.isRTL()) {
                position = getCount() - 1 - position;
            }
            return topics.get(position).getTopicName();
        }

        @Override
        public int getItemPosition(Object object) {
            // Marks every existing page as gone on each notifyDataSetChanged, forcing all pages to
            // be recreated so added, removed or reordered topics show up.
            return POSITION_NONE;
        }
    }
}
