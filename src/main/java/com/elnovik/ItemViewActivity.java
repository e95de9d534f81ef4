package com.elnovik;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnovik.database.RelatedItemDBAdapter;
import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.fragments.ItemViewFragment;
import com.elnovik.model.EngagementMetadata;
import com.elnovik.model.RelatedItems;
import com.elnovik.model.UserEngagement;
import com.elnovik.model.UserEngagementsDetails;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.social.CommentsManager;
import com.elnovik.social.UserProfileManager;
import com.elnovik.utilities.AppIndexUtils;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.views.BottomInputView;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages the articles whose ids it gets in "bundle_key_id", starting at "bundle_index"
 */
public class ItemViewActivity extends ActionBarFragmentActivity implements ItemViewActionListener,
        NativeAdsManager.INativeAdActivity {

    private ViewPager viewPager;
    private ItemPagerAdapter pagerAdapter;
    private BottomInputView bottomInputView;
    private CommentsManager commentsManager;
    private BaseErrorHandler errorHandler;
    private long[] itemIds;
    private int startIndex;
    private boolean showingCluster;
    private long commentId;
    private NativeAdsManager commentsAdsManager;
    private NativeAdsManager itemViewAdsManager;
    private NativeAdsManager fullContentAdsManager;
    private List<NativeAdsManager> nativeAdsManagers;
    private GoogleApiClient appIndexClient;
    private long indexedItemId = -1;

    private final CommentsManager.CommentsListener commentErrorListener = new BaseCommentsListener() {
        @Override
        public void onError(int errorCode, Object... objs) {
            bottomInputView.showProgress(false);
            errorHandler.onError(errorCode, objs);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_view);
        commentsManager = CommentsManager.getInstance(this);
        errorHandler = new BaseErrorHandler(this);

        commentsAdsManager = new NativeAdsManager(this, ConfigFetcher.COMMENTS);
        itemViewAdsManager = new NativeAdsManager(this, ConfigFetcher.ITEM_VIEW);
        fullContentAdsManager = new NativeAdsManager(this, ConfigFetcher.FULL_CONTENT);

        itemIds = getIntent().getLongArrayExtra("bundle_key_id");
        if (itemIds == null) {
            itemIds = new long[]{getIntent().getLongExtra("itemID", 0)};
        }
        startIndex = getIntent().getIntExtra("bundle_index", 0);
        showingCluster = getIntent().getBooleanExtra("bundle_showing_cluster", true);
        commentId = getIntent().getLongExtra("bundle_comment_id", -1);
        String engagementType = getIntent().getStringExtra("bundle_ug_type");
        if (engagementType != null) {
            markEngagementOpened(engagementType);
        }

        setUpActionBarCoverge("");

        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new ItemPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        if (savedInstanceState == null) {
            viewPager.setCurrentItem(startIndex);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indexItem(position);
            }
        });
        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        indexItem(viewPager.getCurrentItem());
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                }).build();
        appIndexClient.connect();

        bottomInputView = findViewById(R.id.bottom_input);
        bottomInputView.init(new ImageLoader(this));
        bottomInputView.setVisibility(CommentsManager.isEnabled() ? View.VISIBLE : View.GONE);
        bottomInputView.setListener(() -> {
            RelatedItems item = getCurrentFragment().getItem();
            String input = bottomInputView.getInput();
            if (item != null && item.clusters != null && commentsManager.isValidCommentContent(input)) {
                bottomInputView.showProgress(true);
                commentsManager.post(input, item);
            }
        });
    }

    /**
     * Opened from the push of an engagement (FCMMessagingService): the engagement is clicked and seen, as when opened
     * from the Notifications tab. Replies are an engagement of the comment replied to, where the view opens.
     */
    private void markEngagementOpened(String engagementType) {
        long inReplyToId = getIntent().getLongExtra("bundle_in_reply_to_id", 0);
        if (inReplyToId > 0) {
            commentId = inReplyToId;
        }
        UserEngagement engagement = new UserEngagement(engagementType, getIntent().getLongExtra("bundle_time", 0));
        engagement.details = new UserEngagementsDetails();
        engagement.details.itemId = itemIds[startIndex];
        engagement.details.commentId = commentId;
        UserProfileManager userProfileManager = UserProfileManager.getInstance(this);
        userProfileManager.markEngagementAsClicked(engagement);
        userProfileManager.markEngagementAsSeen(new EngagementMetadata(engagement));
    }

    private ItemViewFragment getCurrentFragment() {
        return (ItemViewFragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
    }

    public void hideCommentProgress() {
        bottomInputView.showProgress(false);
        bottomInputView.clearInput();
    }

    public void hideKeyboard() {
        UIUtils.hideKeyboard(bottomInputView.getInputEditText());
    }

    /**
     * App indexing: ends the view of the item indexed last and starts the one at position (none for -1). AppIndexUtils
     * waits for each answer, so this runs off the main thread, in order.
     */
    private void indexItem(int position) {
        if (!appIndexClient.isConnected()) {
            return;
        }
        final long endedId = indexedItemId;
        final long startedId = position < 0 ? -1 : itemIds[position];
        indexedItemId = startedId;
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            RelatedItemDBAdapter itemsDb = RelatedItemDBAdapter.getInstance(this);
            if (endedId != -1) {
                AppIndexUtils.indexEnd(appIndexClient, itemsDb.getRelatedItemsWithServerId((int) endedId));
            }
            if (startedId != -1) {
                AppIndexUtils.indexStart(appIndexClient, itemsDb.getRelatedItemsWithServerId((int) startedId));
            }
        });
    }

    @Override
    public int currentPagerIndex() {
        return viewPager.getCurrentItem();
    }

    @Override
    public List<NativeAdsManager> getManagers() {
        if (nativeAdsManagers == null) {
            nativeAdsManagers = new ArrayList<>();
            nativeAdsManagers.add(commentsAdsManager);
            nativeAdsManagers.add(itemViewAdsManager);
            nativeAdsManagers.add(fullContentAdsManager);
        }
        return nativeAdsManagers;
    }

    @Override
    protected void initAdManagers() {
        for (NativeAdsManager manager : getManagers()) {
            manager.setCanShowAds(adsRemovalHelper.showAds());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        commentsManager.addListener(commentErrorListener);
        indexItem(viewPager.getCurrentItem());
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentErrorListener);
        indexItem(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (NativeAdsManager manager : getManagers()) {
            manager.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (NativeAdsManager manager : getManagers()) {
            manager.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (NativeAdsManager manager : getManagers()) {
            manager.onDestroy();
        }
        AsyncTask.SERIAL_EXECUTOR.execute(appIndexClient::disconnect);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            hideKeyboard();
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ItemPagerAdapter extends FragmentStatePagerAdapter {

        ItemPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return ItemViewFragment.getInstance(itemIds[position], showingCluster,
                    position == startIndex ? commentId : -1);
        }

        @Override
        public int getCount() {
            return itemIds.length;
        }
    }
}
