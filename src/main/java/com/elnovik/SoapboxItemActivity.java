/*
 * Shows one soapbox entry with its comments and native ads in a single RecyclerView, and lets the
 * user post a comment from a bottom input bar. onCreate reads the intent extras and builds the
 * adapter, the two ad managers, the listeners and the toolbar. onStart fetches a SoapboxViewModel
 * when none is held or the last one is more than five minutes old. Each fetched model is turned
 * into list models by ListModelFactory, and the first one may scroll to a requested comment.
 * Listeners registered with SoapboxManager and CommentsManager rebuild or rebind the list from the
 * shared viewModel, adapter and fetchTime fields.
 */
package com.elnovik;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.elnovik.features.comments.BaseCommentViewActionListener;
import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.comments.CommentsAdapterListener;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.nfa.CommentsAdConsumerV2;
import com.elnovik.nfa.ConfigFetcher;
import com.elnovik.nfa.DetailedAdConsumerV2;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.DateTimeUtil;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DetailedSoapboxAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.ads.NativeAdsManager;
import com.elnovik.viewadapters.v2.recyclermodels.BottomItemViewHeaderModel;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxOptionsListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxPollListModel;
import com.elnovik.views.BottomInputView;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hands its comment and soapbox action listeners out through the two provider interfaces, and its
 * ad managers through getManagers.
 */
public class SoapboxItemActivity extends ActionBarFragmentActivity implements
                        CommentActionListenerProvider, SoapboxActionListenerProvider, NativeAdsManager.INativeAdActivity{

    DetailedSoapboxAdapter adapter;
    BottomInputView         bottomInputView;
    CommentsManager         commentsManager;
    BaseErrorHandler        errorHandler;
    ImageLoader             imageLoader;
    RecyclerView            recyclerView;
    BaseCommentViewActionListener  commentActionListener;
    BaseSoapboxViewActionListener  soapboxActionListener;
    CommentsAdapterListener commentsAdapterListener;
    /**
     * Starts as the intent's mailbox extra and is replaced by the fetched entry's mailbox only
     * when that one is non-empty.
     */
    String                  mailbox;
    /**
     * Entry type from the intent, 0 when absent; it picks the toolbar title, sets the comment type
     * and is passed to getViewModel.
     */
    int                     type;
    ListModelFactory        listModelFactory;
    SoapboxManager          soapboxManager;
    ProgressBar             progressBar;
    /**
     * Defaults to -1 when the extra is missing, which onCreate rejects with an exception; parentID
     * keeps -1 and is passed to getViewModel unchanged.
     */
    long                    itemID;
    long                    parentID;
    boolean                 fromNotification;
    /**
     * A one-shot flag that maybeScrollToComment clears on its first run after a successful fetch.
     */
    boolean                 scrollToComments;
    SoapboxViewModel        viewModel;
    /**
     * Wall-clock millis of the last onNext; it is kept across recreation through the instance
     * state and read by the staleness check in onStart.
     */
    private long            fetchTime;
    private NativeAdsManager commentsAdsManager;
    private NativeAdsManager itemViewAdsManager;
    private List<NativeAdsManager> nativeAdsManagers;

    /**
     * Registered in onCreate and removed in onDestroy, so it receives events for the activity's
     * whole life.
     */
    SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            // Edits that arrive before the first fetch are dropped, because the factory builds the
            // list from viewModel.
            if (viewModel != null) {
                viewModel.entry = entry;
                List<RecyclerViewModel> models = listModelFactory.createSoapboxDetail(viewModel, soapboxActionListener, commentActionListener);
                adapter.setModels(models);
            }
        }

        @Override
        public void onError(int error, Object... obj) {
            errorHandler.onError(error, obj);
        }

        @Override
        public void onPollResultReceived(SoapboxEntry entry) {
            // Unlike onEntryEdited, the received entry is not stored into viewModel; only the row
            // whose ID matches is rebound, and an unknown ID does nothing.
            int index = adapter.indexOfID(entry.getID());
            if (index != -1) {
                adapter.notifyItemChanged(index);
            }
        }
    };

    /**
     * Added in onStart and removed in onStop, so comment errors and user blocks are handled only
     * while the screen is started.
     */
    private CommentsManager.CommentsListener commentErrorListener = new BaseCommentsListener() {
        @Override
        public void onError(int errorCode, Object... obj) {
            errorHandler.onError(errorCode, obj);
        }

        @Override
        public void onUserBlocked(String authorNetworkID) {
            // Closes the screen when the blocked user is the author of the displayed entry.
            if(viewModel != null && viewModel.entry.authorNetworkID.equals(authorNetworkID)){
                finish();
            }
        }
    };

    private String TAG = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soapbox_item);
        commentsManager = CommentsManager.getInstance(this);
        soapboxManager = managersProvider.getSoapboxManager();
        imageLoader = new ImageLoader(this);
        listModelFactory = new ListModelFactory(this, imageLoader);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#dbdbdb")));
        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        // Removing the extra means later reads of the same intent see false.
        getIntent().removeExtra("from_notification");
        itemID = getIntent().getLongExtra("itemID", -1);
        parentID = getIntent().getLongExtra("parent_id", -1);
        type = getIntent().getIntExtra("bundle_sp_entry_type", 0);
        mailbox = getIntent().getStringExtra("mailbox");
        scrollToComments = getIntent().getBooleanExtra("bundle_scroll_comments", false);

        // Two separate managers, one for the item-view placement and one for comments, each paired
        // below with its own consumer.
        itemViewAdsManager = new NativeAdsManager(this, ConfigFetcher.ITEM_VIEW);
        commentsAdsManager = new NativeAdsManager(this, ConfigFetcher.COMMENTS);


        // The detailed consumer receives the option and poll model classes. Both consumers are
        // handed to the adapter, then activated and set as the active consumer of their manager.
        DetailedAdConsumerV2 detailedAdsConsumer = new DetailedAdConsumerV2(itemViewAdsManager,
                SoapboxOptionsListModel.class, SoapboxPollListModel.class);
        CommentsAdConsumerV2 commentsAdsConsumer = new CommentsAdConsumerV2(commentsAdsManager);
        adapter = new DetailedSoapboxAdapter(this, managersProvider,
                Arrays.asList(detailedAdsConsumer, commentsAdsConsumer));
        adapter.init();
        commentsAdsConsumer.setActive(true);
        detailedAdsConsumer.setActive(true);
        itemViewAdsManager.setActiveConsumer(detailedAdsConsumer);
        commentsAdsManager.setActiveConsumer(commentsAdsConsumer);

        errorHandler = new BaseErrorHandler(this, getToolbar());

        // Runs after the adapter and ad managers are built, so a missing itemID crashes the
        // activity during onCreate.
        if (itemID == -1) {
            throw new IllegalStateException("Must provide valid itemID in intent extras");
        }

        // The same list of model classes is shared by BaseCommentViewActionListener and
        // CommentsAdapterListener.
        List<Class<?>> deletedModelTypes = new ArrayList<>();
        deletedModelTypes.add(BottomItemViewHeaderModel.class);
        deletedModelTypes.add(SoapboxOptionsListModel.class);
        deletedModelTypes.add(SoapboxPollListModel.class);

        // Handed to CommentsAdapterListener. It ends the send progress, clears the input, hides
        // the keyboard, rebuilds the whole list from viewModel, and scrolls to the given comment's
        // row if the adapter finds it.
        Action<Comment> newCommentAction = (Action<Comment>)comment -> {
            bottomInputView.showProgress(false);
            bottomInputView.clearInput();
            UIUtils.hideKeyboard(bottomInputView.getInputEditText());
            List<RecyclerViewModel> models = listModelFactory.createSoapboxDetail(viewModel, soapboxActionListener, commentActionListener);
            adapter.setModels(models);
            int index = adapter.getCommentIndex(comment.id);
            if(index != -1){
                recyclerView.scrollToPosition(index);
            }
        };
        // toCommentType maps the soapbox entry type to the type used for its comments.
        commentActionListener = new BaseCommentViewActionListener(adapter, this, getSupportFragmentManager(),
                                               deletedModelTypes, itemID, SoapboxEntry.toCommentType(type));

        soapboxActionListener = new BaseSoapboxViewActionListener(adapter, this, getSupportFragmentManager(), errorHandler, true);

        commentsAdapterListener = new CommentsAdapterListener(adapter, commentsManager, newCommentAction, deletedModelTypes, itemID);
        soapboxManager.addListener(soapboxListener);
        commentsManager.addListener(commentsAdapterListener);
        // Unknown types give 0 from getTitleResourceId.
        int titleID = getTitleResourceId(type);
        UIUtils.initToolbar(this, getToolbar(), titleID, true);

        recyclerView = findViewById(R.id.recycler_view);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        progressBar = findViewById(R.id.progress);

        // Connects the recycler view and adapter with empty-view data that uses the connection
        // error string.
        FeedBundle bundle = new FeedBundle.Builder()
                .withRecyclerView(recyclerView)
                .withEmptyViewData(new EmptyViewData(this,
                        R.string.connection_error, 0))
                .withBaseAdapter(adapter).build();
        bundle.setDecorations(false, false);
        initBottomInputView();
        // The list stays invisible until the first fetch either delivers a model or fails.
        showProgressBar();
    }

    /**
     * Returns 0 for any type outside the four known ones; for example, TYPE_POLL yields the poll
     * title string.
     */
    private int getTitleResourceId(int type) {
        int resID = 0;
        if (type == SoapboxEntry.TYPE_QUESTION) {
            resID = R.string.community_option_question;
        } else if(type == SoapboxEntry.TYPE_TIP) {
            resID = R.string.community_option_tip;
        } else if(type == SoapboxEntry.TYPE_POST) {
            resID = R.string.community_option_post;
        } else if(type == SoapboxEntry.TYPE_POLL) {
            resID = R.string.community_option_poll;
        }
        return resID;
    }

    /**
     * The subscription is added to the activity's disposables collection; every emission replaces
     * viewModel and rebuilds the whole list.
     */
    private void fetchViewModel() {
        disposables.add(soapboxManager.getViewModel(
                SoapboxViewModel.class,
                type, itemID, parentID,
                true)
                .subscribeWith(new DisposableObserver<SoapboxViewModel>() {
                    @Override
                    public void onNext(SoapboxViewModel model) {
                        // Updated on each emission, so a source that emits again restarts the
                        // five-minute window used in onStart.
                        fetchTime = System.currentTimeMillis();
                        viewModel = model;
                        onMailboxAvailable(viewModel.entry.mailbox);
                        hideProgressBar();
                        List<RecyclerViewModel> models = listModelFactory
                                .createSoapboxDetail(viewModel, soapboxActionListener, commentActionListener);
                        adapter.setModels(models);
                        maybeScrollToComment();
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.LOGIP(TAG, "Error fetching model: %s", e.getMessage());
                        hideProgressBar();
                        // When an earlier model is held, its content stays on screen after a
                        // failed refresh; an empty list is set only when nothing was ever loaded.
                        if (viewModel == null) {
                            adapter.setModels(new ArrayList<>());
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                }));

    }

    /**
     * Example: with bundle_scroll_comments true and bundle_comment_id 42, the first emission looks
     * up the row for ID 42. If that row is a COMMENT, the list scrolls to it, the comment's
     * background animation is started and the row is rebound. The flag is cleared first, so a
     * missing ID or a non-comment row is never retried.
     */
    private void maybeScrollToComment() {
        if (scrollToComments) {
            scrollToComments = false;
            long commentID = getIntent().getLongExtra("bundle_comment_id", -1);
            if (commentID != -1) {
                getIntent().removeExtra("bundle_comment_id");
                int index = adapter.indexOfID(commentID);
                if (index != -1) {
                    RecyclerViewModel viewModel = adapter.getModelAt(index);
                    if (viewModel.getItemType() == Constants.ViewTypes.COMMENT) {
                        recyclerView.scrollToPosition(index);
                        CommentModel commentModel = (CommentModel)viewModel;
                        commentModel.animateBackground();
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    }

    private void showProgressBar() {
        recyclerView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds whatever row sits at position 0 each time the activity resumes.
        if(adapter != null) {
            adapter.notifyItemChanged(0);
        }
        itemViewAdsManager.onResume();
        commentsAdsManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        itemViewAdsManager.onPause();
        commentsAdsManager.onPause();
    }

    private void hideKeyboard(){
        UIUtils.hideKeyboard(bottomInputView.getInputEditText());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // On the first start viewModel is null, so it always fetches. Later, a model fetched six
        // minutes ago gives minsSince above 5.0 and is refetched, while one fetched two minutes
        // ago is kept.
        if (viewModel == null || DateTimeUtil.minsSince(fetchTime) > 5.0) {
            fetchViewModel();
        }
        commentsManager.addListener(commentErrorListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        commentsManager.removeListener(commentErrorListener);
    }

    /**
     * Undoes the listener registrations made in onCreate and releases both ad managers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        soapboxManager.removeListener(soapboxListener);
        commentsManager.removeListener(commentsAdapterListener);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        commentsAdsManager.onDestroy();
        itemViewAdsManager.onDestroy();
    }

    private void initBottomInputView() {
        bottomInputView = findViewById(R.id.bottom_input);
        bottomInputView.init(imageLoader);
        // A tap does nothing until a model has loaded, and content that fails
        // isValidCommentContent is dropped without feedback. Otherwise the bar shows progress
        // until newCommentAction turns it off.
        bottomInputView.setListener(() -> {
            if (viewModel != null) {
                String input = bottomInputView.getInput();
                if (commentsManager.isValidCommentContent(input)) {
                    bottomInputView.showProgress(true);
                    commentsManager.post(CommentPostData.createForSoapbox(input, viewModel.entry));
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden for any menu item, not only Up.
        hideKeyboard();
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty or null mailbox from the entry keeps the value taken from the intent.
     */
    private void onMailboxAvailable(String mailbox) {
        if (!TextUtils.isEmpty(mailbox)) {
            this.mailbox = mailbox;
        }
    }

    @Override
    public CommentViewActionListener provideCommentsListener() {
        return commentActionListener;
    }

    @Override
    public SoapboxActionListener providerSoapboxListener() {
        return soapboxActionListener;
    }

    /**
     * Built on first call and then reused, with the comments manager first and the item-view
     * manager second.
     */
    @Override
    public List<NativeAdsManager> getManagers() {
        if(nativeAdsManagers == null){
            nativeAdsManagers = new ArrayList<>();
            nativeAdsManagers.add(commentsAdsManager);
            nativeAdsManagers.add(itemViewAdsManager);
        }
        return nativeAdsManagers;
    }

    /**
     * Each manager is skipped while its field is still null; both get the same showAds decision.
     */
    @Override
    protected void initAdManagers() {
        if (commentsAdsManager != null) {
            commentsAdsManager.setCanShowAds(adsRemovalHelper.showAds());
        }
        if (itemViewAdsManager != null) {
            itemViewAdsManager.setCanShowAds(adsRemovalHelper.showAds());
        }
    }

    /**
     * Only fetchTime is saved. viewModel is not kept, so a recreated activity still refetches in
     * onStart because viewModel is null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("fetchTime", fetchTime);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            fetchTime = savedInstanceState.getLong("fetchTime", 0);
        }
    }

}
