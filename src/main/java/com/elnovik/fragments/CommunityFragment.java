/*
 * Hosts a tabbed pager of community lists, with one page per mailbox name fetched from
 * SoapboxManager. The mailbox list and its fetch time are kept in instance state. Data older than
 * ten minutes is fetched again when the view is created, when the fragment is unhidden, or when
 * the language changes. The tab strip is added to the activity's app bar and removed in
 * onDestroyView. It shows only while the fragment is visible and there is more than one mailbox.
 * The activity's floating button opens the compose options or a login screen first. In
 * right-to-left layouts the adapter mirrors page positions so the first mailbox sits at the right
 * end.
 */
package com.elnovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.LoginActivity;
import com.elnovik.MainActivity;
import com.elnovik.R;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.SharedPreference;

import io.reactivex.observers.DisposableSingleObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CommunityFragment extends BaseFragment {
    /**
     * fetchTime stays 0 until the first successful fetch or a restore, and hasDataExpired measures
     * the time since it against ten minutes.
     */
    private List<String> mailboxes;
    private long fetchTime;

    private FloatingActionButton fab;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;

    private SoapboxManager soapboxManager;
    private CommunityPagerAdapter pagerAdapter;
    /**
     * Last value passed to setUserVisibleHint; it gates the tab strip and the floating button.
     */
    private boolean isVisible;
    private MainActivity mainActivity;

    public CommunityFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity; any other activity throws ClassCastException here.
        mainActivity = (MainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community_main, container, false);
        soapboxManager = managersProvider.getSoapboxManager();
        viewPager = view.findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });

        final AppBarLayout appBarLayout = getActivity().findViewById(R.id.appbar);

        // The app bar is passed only for layout parameters, since attachToRoot is false; the strip
        // is then inserted at index 1, and onDestroyView must remove it or every new view would
        // add another.
        tabLayout = (TabLayout) LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, appBarLayout, false);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
        tabLayout.setTabTextColors(ContextCompat.getColor(getActivity(), R.color.white_alpha)
                , ContextCompat.getColor(getActivity(), R.color.white));
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        appBarLayout.addView(tabLayout, 1);
        progressBar = view.findViewById(R.id.progress_bar);
        fab = getActivity().findViewById(R.id.fab);
        // The floating button belongs to the activity and stays hidden until initPager has an
        // adapter to show it for.
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Users who may not compose are sent to login: type 1 when signed in anonymously
                // without a linked social account, type 2 otherwise; a successful result resumes
                // in onActivityResult.
                if(SoapboxManager.isAllowedToCompose()){
                    showSoapboxOptionsFragment();
                }else{
                    boolean loginToSocialNetwork = CommentsManager.isLoggedInAnonymously() &&
                            !CommentsManager.isAnonymousLinkedToSocial();
                    if(loginToSocialNetwork){
                        startSignInActivity(1, true);
                    }else{
                        startSignInActivity(2, true);
                    }
                }
            }
        });

        // On recreation the cached list and its fetch time are restored, with 0 as the default
        // fetch time.
        if (savedInstanceState != null) {
            mailboxes = savedInstanceState.getStringArrayList("mailbox");
            fetchTime = savedInstanceState.getLong("fetchTime", 0);
        }

        // Recently fetched mailboxes build the pager immediately; otherwise the list is fetched
        // first and the pager is built on success.
        if (hasDataExpired()) {
            fetchDataAsync();
        } else {
            initPager();
        }
        // Re-applies the stored visibility now that the views exist, so the tabs and button match
        // it.
        setUserVisibleHint(isVisible);

        return view;
    }

    private void fetchDataAsync() {
        progressBar.setVisibility(View.VISIBLE);
        // doFinally hides the spinner on success and on error, and the subscription is kept in the
        // fragment's disposables.
        disposables.add(soapboxManager.getMailBoxes().doFinally(() -> progressBar.setVisibility(View.GONE))
                .subscribeWith(new DisposableSingleObserver<List<String>>() {
                    @Override
                    public void onSuccess(List<String> mailBoxesList) {
                        // The fetch time is recorded only on success, so a failed fetch leaves the
                        // data counted as expired.
                        fetchTime = System.currentTimeMillis();
                        mailboxes = mailBoxesList;
                        initPager();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An indefinite snackbar stays until the user taps retry, which runs the
                        // whole fetch again.
                        Snackbar.make(viewPager, R.string.error_try_again_later, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, view -> fetchDataAsync())
                                .show();
                    }
                }));
    }

    private void showSnackbar(int messageId) {
        Snackbar.make(viewPager, messageId, Snackbar.LENGTH_LONG).show();
    }

    public void initPager() {
        // The result can arrive after the fragment is detached, and getChildFragmentManager needs
        // it attached, so nothing is built then.
        if(!isAdded()){
            return;
        }
        handleTabLayoutVisibility();

        if (viewPager != null) {
            // A new adapter is built on every call, so a refetch replaces all pages.
            pagerAdapter = new CommunityPagerAdapter(getChildFragmentManager(), mailboxes);

            showFAB();
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setAdapter(pagerAdapter);

            // In RTL the adapter mirrors positions, so the last pager item shows the first
            // mailbox; with 3 mailboxes, item 2 maps to index 0 and is selected.
            if (CommonUtilities.isRTL()) {
                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
                TabLayout.Tab tab = tabLayout.getTabAt(viewPager.getAdapter().getCount() - 1);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    }



    // handle tab layout visibility
        public void handleTabLayoutVisibility() {
            // Tabs show only while visible with at least two mailboxes; a single mailbox,
            // including the "" placeholder, hides them.
            if (tabLayout == null)
                return;
            if (isVisible) {
                if (mailboxes != null && mailboxes.size() > 1) {
                    tabLayout.setVisibility(View.VISIBLE);
                } else {
                    tabLayout.setVisibility(View.GONE);
                }
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown again the strip is re-linked to this pager and stale data refetched; when
        // hidden it is unlinked and hidden, and engagements are marked seen.
        if (!hidden) {
            handleTabLayoutVisibility();
            tabLayout.setupWithViewPager(viewPager);

            if (hasDataExpired()) {
                refresh();
            }
        } else {
            tabLayout.setupWithViewPager(null);
            tabLayout.setVisibility(View.GONE);
            UserProfileManager.getInstance(getContext()).markEngagementsAsSeen();
        }
    }

    private void refresh() {
        fetchDataAsync();
    }

    private boolean hasDataExpired() {
        // Example: a fetch 11 minutes ago gives 660000 ms, which exceeds 600000 ms and triggers a
        // refetch.
        return DateTimeUtil.millisSince(fetchTime) > TimeUnit.MINUTES.toMillis(10);// After 10mins data won't be valid
    }

    public void hideFAB() {
        if (fab != null) {
            fab.hide();
        }
    }

    public void showFAB() {
        if (fab != null && isVisible) {
            fab.show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;

        // The current child is looked up by a tag built from the pager id and current item, and
        // the hint is forwarded only if that lookup yields a CommunityListFragment.
        if (isVisibleToUser && viewPager != null && isAdded()) {
            //Wrong way to get childfragment, could have improved in future
            Fragment communityListFragment = getChildFragmentManager().
                    findFragmentByTag("android:switcher:" + R.id.view_pager + ":"
                            + viewPager.getCurrentItem());
            if (communityListFragment instanceof CommunityListFragment) {
                communityListFragment.setUserVisibleHint(isVisible);
            }
        }
        if (fab != null) {
            // The button shows only when visible and the pager has been built, so it stays hidden
            // while mailboxes are still loading.
            if (isVisible && pagerAdapter != null) {
                fab.show();
            } else {
                fab.hide();
            }
        }
        handleTabLayoutVisibility();
        if(isVisible){
            if(mainActivity != null) {
                mainActivity.hidePerspectives();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Page change listeners are cleared and the strip is taken out of the app bar, so the next
        // onCreateView can add a fresh one.
        super.onDestroyView();
        if (viewPager != null) {
            viewPager.clearOnPageChangeListeners();
        }
        if (tabLayout != null && tabLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) tabLayout.getParent()).removeView(tabLayout);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the list with its fetch time lets a recreated fragment within ten minutes reuse
        // it without fetching.
        outState.putStringArrayList("mailbox", (ArrayList<String>) mailboxes);
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    protected void addEventActions(IntentFilter intentFilter) {
        super.addEventActions(intentFilter);
        // Subscribes to language changes, which handleEvent answers by fetching the mailboxes
        // again.
        intentFilter.addAction("event_language_changed");
    }

    @Override
    protected void handleEvent(String action, Intent intent) {
        if ("event_language_changed".equals(action)) {
            refresh();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful login the compose flow resumes where the floating button left off.
        if(requestCode == Constants.LOGIN_ACTIVITY_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {// Allowed to compose now, resume the process
                showSoapboxOptionsFragment();
            }
        } else if(requestCode == Constants.COMPOSE_SOAPBOX_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // A successful compose result is copied and rebroadcast locally as a new community
                // entry event with the same extras.
                Intent intent = new Intent(data);
                intent.setAction("event_new_community_entry");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else if(data != null && data.getBooleanExtra("savedDraft", false)) {
                Snackbar.make(viewPager, R.string.last_draft_saved, Snackbar.LENGTH_LONG)
                        .setActionTextColor(Color.WHITE)
                        .setAction(R.string.delete, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SharedPreference.writeString("sp_draft", "");
                            }
                        }).show();
            }
        }
    }

    public void showSoapboxOptionsFragment() {
        // Falls back to "" when the pager is not built yet.
        String mailbox = "";
        if(pagerAdapter != null && viewPager != null) {
            mailbox = pagerAdapter.getMailBoxByPosition(viewPager.getCurrentItem());
        }
        SelectSoapboxActionFragment soapboxActionFragment =
                SelectSoapboxActionFragment.newInstance(mailbox);
        // The options fragment is added over the activity's content with a back stack entry, so
        // Back removes it.
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .add(android.R.id.content, soapboxActionFragment)
                .commit();
    }

    /**
     * activityType is passed to LoginActivity as an extra; with startForResult the result comes
     * back under LOGIN_ACTIVITY_REQ_CODE.
     */
    public void startSignInActivity(int activityType, boolean startForResult) {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("login_activity_action_type", activityType);
        if(startForResult) {
            startActivityForResult(intent, Constants.LOGIN_ACTIVITY_REQ_CODE);
        } else {
            startActivity(intent);
        }
    }
    public CommunityListFragment getCurrentVisibleFragment(){
        if(viewPager != null && pagerAdapter != null){
            // Can return null when the current page has not been instantiated or its weak
            // reference has been cleared.
            return (CommunityListFragment) pagerAdapter.getFragment(viewPager.getCurrentItem());
        }
        return null;
    }

    private class CommunityPagerAdapter extends FragmentStatePagerAdapter {
        private List<String> adapterMailboxes;
        /**
         * Weak references keyed by pager position let getFragment reach live pages without keeping
         * them alive after destroyItem.
         */
        private SparseArray<WeakReference<Fragment>> fragments;


        public CommunityPagerAdapter(FragmentManager fm, List<String> mailboxes) {
            super(fm);
            this.adapterMailboxes = mailboxes;
            // A null or empty server list becomes a single "" mailbox so the pager always has a
            // page; an empty list is the fragment's own list object, so it gains the entry too.
            if (adapterMailboxes == null) {
                adapterMailboxes = new ArrayList<>();
            }
            if (adapterMailboxes.isEmpty()) {
                // Handles 'null' and empty mailboxes list from server.
                adapterMailboxes.add("");
            }
            fragments = new SparseArray<>();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, new WeakReference<>(fragment));
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before the superclass destroys the page, so getFragment never returns a
            // destroyed page.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Mirrors positions in RTL: with 4 mailboxes, position 0 maps to index 3.
            if(CommonUtilities.isRTL()){
                position = getCount() - 1 - position;
            }
            return CommunityListFragment.getInstance(adapterMailboxes.get(position));
        }

        @Override
        public int getCount() {
            return adapterMailboxes.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if(CommonUtilities.isRTL()){
                position = getCount() - 1 - position;
            }
            return adapterMailboxes.get(position);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Reporting every page as gone makes the pager rebuild all pages whenever the adapter
            // is notified of a change.
            return PagerAdapter.POSITION_NONE;
        }

        Fragment getFragment(int position) {
            WeakReference<Fragment> reference = fragments.get(position);
            if (reference != null) {
                return reference.get();
            }
            return null;
        }

        public String getMailBoxByPosition(int position) {
            if(CommonUtilities.isRTL()){
                position = getCount() - 1 - position;
            }
            // Out-of-range positions yield "" instead of throwing.
            if(position < adapterMailboxes.size()){
                return adapterMailboxes.get(position);
            }
            return "";
        }
    }
}
