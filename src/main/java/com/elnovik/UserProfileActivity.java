/*
 * Shows one user's profile: the identity comes from Intent extras, and a tabbed ViewPager sits
 * under a collapsing toolbar. A UserProfileAndPostsTask loads the profile and posts, and this
 * activity listens for its result. On success the data is sent out as local broadcasts and written
 * into the tab labels and tagline. Follower and following counts load separately through zipped
 * RxJava streams, and follow or unfollow calls adjust the shown count locally. onStart fetches
 * only while no profile is held, onStop cancels the task, and only the profile survives in saved
 * instance state.
 */
package com.elnovik;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.fragments.EditTaglineDialog;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.grow.userprofile.UserProfilePagerAdapter;
import com.elnovik.locale.LocaleManager;
import com.elnovik.model.Badge;
import com.elnovik.model.LoginIdentity;
import com.elnovik.model.UserProfile;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.SocialManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.tasks.TaskListener;
import com.elnovik.tasks.UserProfileAndPostsTask;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BindingHelper;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.ArrayList;

import okhttp3.ResponseBody;

/**
 * Receives the task's result through onSuccess and onError; onError offers a retry that starts a
 * new task.
 */
public class UserProfileActivity extends BaseActivity
        implements TaskListener<UserProfileAndPostsTask.Response> {

    private static final String TAG = UserProfileActivity.class.getName();

    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar mToolbar;
    private String displayName;
    private String networkName;
    private String userName;
    private String serverKey;
    /**
     * Worked out once in onCreate from userName. It decides whether the tagline can be edited,
     * whether the follow button shows, whether dusty badges are counted and whether counts become
     * analytics user properties.
     */
    private boolean isCurrentUser;
    /**
     * Built once in onCreate and shared by the count fetch, follow, unfollow and the
     * following-screen navigation.
     */
    private LoginIdentity loginIdentity;
    /**
     * Kept so onStop can cancel it; each fetchDataAsync call replaces it with a new task.
     */
    private UserProfileAndPostsTask task;
    private ContentLoadingProgressBar mProgressBar;
    private TextView tagline;

    private TabLayout tabLayout;
    /**
     * Filled only by onSuccess and not saved in instance state, so it is null after a restore.
     */
    private ArrayList<SoapboxEntry> userPosts;
    /**
     * Null means not loaded yet; onStart uses that to decide whether to fetch, and
     * onSaveInstanceState persists it under "bundle_up".
     */
    private UserProfile userProfile;
    protected TextView followTextCTA;
    protected TextView followersText;
    protected TextView followingText;
    /**
     * Set from the zipped fetch, then changed locally by doFollow and doUnfollow so the label
     * updates without a new fetch.
     */
    private int followingCount;
    private int followersCount;
    private UserProfileManager manager;
    private ImageView mProfileBackground;
    private ImageView mAvatar;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile);
        // set background
        this.getWindow().getDecorView()
                .setBackgroundColor(ContextCompat.getColor(this, R.color.default_bg));

        displayName = getIntent().getStringExtra("bundle_display_name");
        networkName = getIntent().getStringExtra("bundle_network_name");
        userName = getIntent().getStringExtra("bundle_username");
        serverKey = getIntent().getStringExtra("bundle_server_key");
        isCurrentUser = CommentsManager.isCurrentUser(userName);
        loginIdentity = new LoginIdentity();
        loginIdentity.userName = userName;
        loginIdentity.networkName = networkName;
        loginIdentity.displayName = displayName;
        loginIdentity.serverKey = serverKey;
        // Shared manager used for follow state, the follow calls, the follower lists and the
        // superfan badge check.
        manager = UserProfileManager.getInstance(this);

        mToolbar = getToolbar();
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back);


        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is told whether this is the viewer's own profile.
        viewPager.setAdapter(new UserProfilePagerAdapter(this, getSupportFragmentManager(), displayName, isCurrentUser));
        // Keeps two pages on each side of the current one created, so three adjacent pages stay
        // alive.
        viewPager.setOffscreenPageLimit(2);
        // The flag is removed from this Intent object, so later reads of it no longer jump to
        // index 1.
        if(getIntent().getBooleanExtra("showBadges", false)) {
            getIntent().removeExtra("showBadges");
            viewPager.setCurrentItem(1);
        } else {
            // in RTL the first page is the last adapter item
            if(CommonUtilities.isRTL()) {
                // With three pages, RTL opens at index 2, which is the visually first page.
                viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                // Index 0 logs nothing, index 1 logs "points" and any higher index logs "badges".
                // For example, position 2 logs "User profile badges opened".
                if(position > 0) {
                    AnalyticsManager.log(String.format("User profile %1$s opened", (position == 1? "points" : "badges")),
                            EventParameter.from("Self", isCurrentUser));
                }

                // Sent with no extras on every selection, including index 0.
                Intent in = new Intent("ACTION_PAGE_SELECT");
                LocalBroadcastManager.getInstance(getApplicationContext())
                        .sendBroadcast(in);

            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorColor(Color.parseColor("#FFFFFF"));
        tagline = (TextView) findViewById(R.id.text_user_tagline);
        tagline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the profile owner can edit; taps on another user's tagline do nothing.
                if(!isCurrentUser) {
                    return;
                }
                EditTaglineDialog dialog =
                        EditTaglineDialog.newInstance(userProfile != null? userProfile.tagline : "");
                dialog.show(getSupportFragmentManager(), "EditTaglineDialog");
            }
        });
        TextView text = (TextView) findViewById(R.id.text_display_name);
        text.setText(displayName);

        mAvatar = (ImageView) findViewById(R.id.user_avatar);
        ImageLoader imageLoader = new ImageLoader(this);
        imageLoader.loadUserAvatar(mAvatar, networkName, userName);

        mProfileBackground = (ImageView) findViewById(R.id.profile_bg);
        // OVERLAY blends the primary color over the background image.
        mProfileBackground.setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.OVERLAY);

        mProgressBar = (ContentLoadingProgressBar) findViewById(R.id.progress);

        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setScrimsShown(true);
        collapsingToolbarLayout.setTitleEnabled(false);

        // Runs before the saved profile is restored and starts the follower-count fetch on every
        // creation.
        initFollowTexts();

        // After a restore, onStart sees a non-null profile and skips the fetch. Because userPosts
        // stays null, updateTabsTexts labels only the reputation and badge tabs here.
        if (savedInstanceState != null) {
            // restore data from retained entries
            userProfile = savedInstanceState.getParcelable("bundle_up");
            if(userProfile != null) {
                updateTagline(userProfile.tagline);
            }
            updateTabsTexts();
        }
    }

    /**
     * Returns the toolbar instance used in this activity. The toolbar
     * can be changed by overriding {@link #getToolbar() getToolbar}.
     *
     * @return an AppCompatActivity Toolbar instance
     */
    @Override
    protected Toolbar getToolbar() {
        // Looked up lazily, so calls made before the field is set still find the toolbar; it is
        // also the anchor for every Snackbar here.
        if (mToolbar == null) {
            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);
            }
        }
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    void fetchDataAsync() {
        // The thread pool executor runs the task alongside other AsyncTasks instead of on the
        // shared serial queue. Each call, including the retry from onError, creates a new task.
        mProgressBar.show();
        task = new UserProfileAndPostsTask(this, networkName, serverKey, userName, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Posts are not saved, only the profile.
        if (userProfile != null)
            outState.putParcelable("bundle_up", userProfile);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) may interrupt the running task. If it stops before success, userProfile
        // stays null and the next onStart fetches again.
        if (task != null)
            task.cancel(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A profile that is already loaded is never refreshed on restart; only the spinner is
        // hidden.
        if (userProfile == null)
            fetchDataAsync();
        else {
            mProgressBar.hide();
        }
    }

    /**
     * Sends two local broadcasts, one carrying the profile and one carrying the posts list. The
     * second uses "bundle_sp_entries" as both its action and its extra key.
     */
    public void broadcastValues() {
        Intent in = new Intent("EVENT_UP_DATA");
        in.putExtra("bundle_up", userProfile);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in);

        Intent in2 = new Intent("bundle_sp_entries");
        in2.putParcelableArrayListExtra("bundle_sp_entries", userPosts);
        LocalBroadcastManager.getInstance(this).sendBroadcast(in2);
    }

    /**
     * i is the logical slot: 0 is reputation, 1 is badges and 2 is posts. In RTL it maps to the
     * mirrored tab, so with three tabs i=0 writes tab 2. Each slot is skipped while its data is
     * null.
     */
    public void updateTabsTexts() {
        if (tabLayout == null) return;

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if(CommonUtilities.isRTL()) {
                tab = tabLayout.getTabAt(tabLayout.getTabCount() - 1 - i);
            }
            if(tab == null) continue;
            if(i == 0 && userProfile != null) {
                // Shows totalPoints as the large title with the reputation string as its subtitle,
                // at 1.5 times size.
                Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(userProfile.totalPoints), getString(R.string.reputation), true, 1.5f);
                tab.setCustomView(R.layout.tab_layout_big_text);
                tab.setText(span);
            }
            if(i == 1 && userProfile != null && userProfile.badges != null) {
                int counter = 0;
                for(Badge b : userProfile.badges) {
                    // A badge counts when owned at level 1 or higher. A superfan badge also needs
                    // the manager's approval for its subsystem, and dusty badges count only on the
                    // viewer's own profile. For example, a dusty level-2 badge is left out when
                    // viewing someone else.
                    if(b.ownedLevel >= 1 &&
                            (!b.isSuperFan() || manager.canShowSuperfanBadge(b.getSubsystem())) &&
                            (isCurrentUser || !b.dusty)) {
                        counter ++;
                    }
                }
                Spannable span = UIUtils.getTitleSubtitleSpannable(
                        String.valueOf(counter), getString(R.string.badges), true,
                        1.5f);
                tab.setCustomView(R.layout.tab_layout_big_text);
                tab.setText(span);

            }
            // The count is the size of the loaded posts list.
            if (i == 2 && userPosts != null)  {
                Spannable span = UIUtils.getTitleSubtitleSpannable(String.valueOf(userPosts.size()), getString(R.string.posts), true, 1.5f);
                tab.setCustomView(R.layout.tab_layout_big_text);
                tab.setText(span);
            }

        }
    }

    @Override
    public void onSuccess(UserProfileAndPostsTask.Response data) {
        // The result is expected to carry a profile, because updateTagline below reads its
        // tagline. Broadcasting before updating the tabs passes the fresh data to listeners first.
        userProfile = data.userProfile;
        userPosts = (ArrayList<SoapboxEntry>) data.posts;
        broadcastValues();
        updateTabsTexts();
        mProgressBar.hide();
        updateTagline(userProfile.tagline);
    }

    /**
     * Also stores the value into the loaded profile, so saved state and the next edit dialog see
     * it. The owner's empty tagline shows the hint. Another user's empty tagline makes the view
     * INVISIBLE, which keeps its layout space, and nothing here makes it visible again.
     */
    public void updateTagline(String tagline) {
        if(userProfile != null) {
            userProfile.tagline = tagline;
        }
        if(isCurrentUser) {
            if(!TextUtils.isEmpty(tagline)) {
                this.tagline.setText(tagline);
            } else {
                this.tagline.setHint(getString(R.string.tagline_hint));
            }
        } else {
            if(!TextUtils.isEmpty(tagline)) {
                this.tagline.setText(tagline);
            } else  {
                this.tagline.setVisibility(View.INVISIBLE);
            }
        }

    }

    private void initFollowTexts() {
        followersText = findViewById(R.id.text_followers);
        followingText = findViewById(R.id.text_following);
        followTextCTA = (TextView) findViewById(R.id.text_follow);
        // For a foreign language all three views are hidden and the method returns early, so
        // counts are never fetched and no click listeners are set.
        if(LocaleManager.getInstance().isForeignLanguage()) {
            followersText.setVisibility(View.GONE);
            followingText.setVisibility(View.GONE);
            followTextCTA.setVisibility(View.GONE);
            return;
        } else {
            followersText.setVisibility(View.VISIBLE);
            followingText.setVisibility(View.VISIBLE);
            followTextCTA.setVisibility(View.VISIBLE);
        }
        //temporary default values
        followersText.setText(UIUtils.getTitleSubtitleSpannable("-", getString(R.string.followers), true, 1.5f));
        followingText.setText(UIUtils.getTitleSubtitleSpannable("-", getString(R.string.following), true, 1.5f));
        fetchFollowCount();
        // Followers receive a fresh copy of the identity while following reuses the shared field;
        // both carry the same four values.
        followersText.setOnClickListener(v -> AppNavigator.startFollowersActivity(this, createLoginIdentity()));
        followingText.setOnClickListener(v -> AppNavigator.startFollowingActivity(this, loginIdentity));
        //show follow cta
        if(isCurrentUser) {
            followTextCTA.setVisibility(View.GONE);
        } else {
            followTextCTA.setVisibility(View.VISIBLE);
            UIUtils.tintDrawables(followTextCTA, Color.WHITE);
            // Read once to set the button's first state. The click handler reads the manager again
            // on each tap, so it acts on the current state.
            final boolean isFollowing = manager.isFollowingUser(loginIdentity);
            followTextCTA.setOnClickListener((view) -> {
                // Each tap switches the button to a dark gray rounded background before the call
                // is made.
                followTextCTA.setBackground(UIUtils.getRoundedCornerDrawable(this, R.color.dark_gray, 4));
                boolean f = manager.isFollowingUser(loginIdentity);
                if(f) {
                    doUnfollow();
                } else {
                    doFollow();
                }
            });
            BindingHelper.updateFollowCTA(followTextCTA, isFollowing);
        }
    }

    /**
     * Builds a new identity from the four intent values, each call giving a separate object.
     */
    private LoginIdentity createLoginIdentity() {
        LoginIdentity loginIdentity = new LoginIdentity();
        loginIdentity.networkName  = networkName;
        loginIdentity.displayName = displayName;
        loginIdentity.userName = userName;
        loginIdentity.serverKey = serverKey;
        return loginIdentity;
    }

    private void fetchFollowCount() {
        // zip pairs the first emission of each stream into (following size, followers size), and
        // the result is delivered on the main thread. Everything is added to the inherited
        // disposables.
        disposables.add(Observable.zip(manager.getFollowing(loginIdentity), manager.getFollowers(loginIdentity),
                (list1, list2) -> Pair.create(list1.size(), list2.size()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Pair<Integer, Integer>>() {
                    @Override
                    public void onNext(Pair<Integer, Integer> pair) {
                        // A null count becomes 0 instead of failing when it is unboxed.
                        followingCount = pair.first == null? 0: pair.first;
                        followersCount = pair.second == null? 0: pair.second;

                        followingText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followingCount), getString(R.string.following), true, 1.5f));
                        followersText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f));
                        // Counts are recorded as analytics user properties only on the viewer's
                        // own profile.
                        if(isCurrentUser) {
                            AnalyticsManager.setUserProperty("Followers count", String.valueOf(followersCount));
                            AnalyticsManager.setUserProperty("Following count", String.valueOf(followingCount));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * On success the button shows the following state and the local follower count goes up by one.
     * On failure the button returns to not following and an error Snackbar appears.
     */
    public void doFollow() {
        disposables.add(manager.followUser(loginIdentity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        BindingHelper.updateFollowCTA(followTextCTA, true);
                        followersCount++;
                        followersText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f));
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.LOGIP(TAG, "Error following user %s", e.getMessage());
                        BindingHelper.updateFollowCTA(followTextCTA, false);
                        Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                }));
    }

    public void doUnfollow() {
        disposables.add(manager.unfollowUser(loginIdentity)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        BindingHelper.updateFollowCTA(followTextCTA, false);
                        // Clamped at zero, so if counts never loaded, 0 becomes -1 and then back
                        // to 0.
                        followersCount--;
                        if(followersCount < 0) followersCount = 0;
                        followersText.setText(UIUtils.getTitleSubtitleSpannable(String.valueOf(followersCount), getString(R.string.followers), true, 1.5f));
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.LOGIP(TAG, "Error un-following user %s", e.getMessage());
                        // Because the unfollow failed, the button returns to the following state.
                        BindingHelper.updateFollowCTA(followTextCTA, true);
                        Snackbar.make(getToolbar(), R.string.error_try_again_later, Snackbar.LENGTH_LONG).show();
                    }
                }));
    }

    @Override
    public void onError() {
        mProgressBar.hide();
        Snackbar.make(getToolbar(), R.string.unknown_error, Snackbar.LENGTH_LONG)
                .setAction(R.string.retry, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fetchDataAsync();
                    }
                })
                .setActionTextColor(Color.WHITE)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are handed on to SocialManager together with this activity.
        SocialManager.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
