/*
 * Shows one Soapbox question and its answers in a RecyclerView: onCreate reads the question ID
 * from the intent, shows a spinner and loads a QuestionViewModel from SoapboxManager, then builds
 * the list from it. A manager listener keeps the list in step as answers are created, edited,
 * deleted or accepted, rebuilding the answer rows from viewModel.answers. When the manager asks
 * for it, a bot answer is appended in a loading state and filled in when the fetch emits. The
 * fields viewModel, mailbox and isFetchingAutoAnswer are shared by these callbacks, and the back
 * handler logs an analytics event if the bot fetch is still running.
 */
package com.elnovik;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.snackbar.Snackbar;
import com.elnovik.connection.NetworkService;
import com.elnovik.features.soapbox.BaseSoapboxViewActionListener;
import com.elnovik.features.soapbox.QuestionViewModel;
import com.elnovik.features.soapbox.SoapboxActionListener;
import com.elnovik.features.soapbox.SoapboxActionListenerProvider;
import com.elnovik.features.soapbox.SoapboxAnswer;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxManager;
import com.elnovik.features.soapbox.SoapboxQuestion;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.BlockUserPredicate;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.DetailedSoapboxAdapter;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.VerticalSpaceItemDecoration;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAnswerListModel;
import com.elnovik.viewadapters.v2.recyclermodels.SoapboxAutoAnswerListModel;

import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Serves its BaseSoapboxViewActionListener to child views through SoapboxActionListenerProvider.
 */
public class SoapboxQuestionActivity extends BaseActivity implements SoapboxActionListenerProvider {

    private static final String TAG = SoapboxQuestionActivity.class.getName();

    DetailedSoapboxAdapter adapter;
    ImageLoader imageLoader;
    BaseErrorHandler errorHandler;
    BaseSoapboxViewActionListener soapboxActionListener;
    ListModelFactory listModelFactory;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * Entry type passed to getViewModel; 0 when the intent has no extra.
     */
    int type;
    /**
     * The value -1 means no ID was supplied, and onCreate throws on it.
     */
    long itemId;
    boolean fromNotification;
    boolean scrollToAnswers;
    /**
     * Starts from the intent extra and is replaced by the loaded question's mailbox when that one
     * is non-empty.
     */
    String mailbox;
    /**
     * Stays null until the first onNext of fetchViewModel, so listener callbacks check it before
     * use.
     */
    QuestionViewModel viewModel;
    /**
     * True from subscription to termination of the bot-answer fetch, and read by onBackPressed.
     */
    boolean isFetchingAutoAnswer;
    SoapboxManager soapboxManager;

    @Inject NetworkService networkService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection has to run before networkService is read.
        com.elnovik.extras.ElnoVikApplication.getApp(this).getAppComponent().inject(this);
        setContentView(R.layout.activity_soapbox_question);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.question_activity_bg)));
        soapboxManager = managersProvider.getSoapboxManager();
        soapboxManager.addListener(soapboxListener);
        fromNotification = getIntent().getBooleanExtra("from_notification", false);
        // After it is read, the flag is removed from the intent, so later reads of the same intent
        // object see false.
        getIntent().removeExtra("from_notification");
        itemId = getIntent().getLongExtra("itemID", -1);
        type = getIntent().getIntExtra("bundle_sp_entry_type", 0);
        mailbox = getIntent().getStringExtra("mailbox");
        scrollToAnswers = getIntent().getBooleanExtra("bundle_scroll_answers", false);
        imageLoader = new ImageLoader(this);
        errorHandler = new BaseErrorHandler(this, getToolbar());
        listModelFactory = new ListModelFactory(this, imageLoader);

        // Checked before any view is built, so a missing ID fails at once instead of loading item
        // -1.
        if (itemId == -1) {
            throw new IllegalStateException("Must provide valid itemID in intent extras");
        }

        UIUtils.initToolbar(this, getToolbar(), R.string.question, true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        ((SimpleItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false); // disable blinking of items when notifyItemChanged is called

        progressBar = (ProgressBar) findViewById(R.id.progress);
        adapter = new DetailedSoapboxAdapter(this, managersProvider);
        FeedBundle.Builder builder = new FeedBundle.Builder()
                .withRecyclerView(recyclerView)
                .withEmptyViewData(new EmptyViewData(this, R.string.connection_error, 0))
                .withBaseAdapter(adapter)
                .withSpaceDecoration(new VerticalSpaceItemDecoration(CommonUtilities.getSizeInDp(this, 8),
                        new VerticalSpaceItemDecoration.SpaceItemDecorationSupervisor() {
                            @Override
                            public boolean isSpaceAllowed(int adapterPosition) {
                                // Spacing goes only above plain answer rows; RecyclerView reports
                                // -1 for a view without an adapter position.
                                return (adapterPosition != -1 && adapter.getModelAt(adapterPosition).getItemType() ==
                                        Constants.ViewTypes.SOAPBOX_ANSWER);
                            }
                        }));
        builder.build().setDecorations(true, false);

        // This single listener is shared by the detail rows, the answer rows and the bot-answer
        // row.
        soapboxActionListener = new BaseSoapboxViewActionListener(adapter, this, getSupportFragmentManager(), errorHandler, true);

        // The list stays invisible behind the spinner until the fetch either emits or fails.
        showProgressBar();
        fetchViewModel();
    }

    /**
     * Registered in onCreate and removed in onDestroy, so it receives manager events for the whole
     * life of the activity.
     */
    SoapboxManager.SoapboxListener soapboxListener = new SoapboxManager.SoapboxListener() {
        @Override
        public void onError(int error, Object... obj) {
            errorHandler.onError(error, obj);
        }

        @Override
        public void onSoapboxEntryCreated(SoapboxEntry entry) {
            // Only answers to this question count; they go in at index 0, and the whole answer
            // section is rebuilt from the list.
            if (entry.getType() == SoapboxEntry.TYPE_ANSWER && viewModel != null && ((SoapboxAnswer) entry).questionID == itemId) {
                viewModel.answers.add(0, (SoapboxAnswer) entry);
                handleAnswers(viewModel.entry, viewModel.answers);
            }
        }

        @Override
        public void onEntryEdited(SoapboxEntry entry) {
            // Acts only when the edited entry is already in the adapter and matches the loaded
            // question's ID and type. It then swaps in the new question and rebuilds every row.
            if (adapter.indexOfID(entry.getID()) > -1 && entry.getID() == viewModel.entry.getID() && entry.getType() == viewModel.entry.getType()) {
                viewModel.entry = (SoapboxQuestion) entry;
                setModels(viewModel);
            }
        }

        @Override
        public void onEntryDeleted(SoapboxEntry entry) {
            // A deleted answer is dropped from the view model and the answers are rebuilt. A
            // deleted question entry closes the screen.
            if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
                if (viewModel != null) {
                    viewModel.removeAnswer(entry.getID());
                    handleAnswers(viewModel.entry, viewModel.answers);
                }
            } else if (entry.getType() == SoapboxEntry.TYPE_QUESTION) {
                finish();
            }
        }

        @Override
        public void onAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
            if (viewModel != null) {
                // Both answer view types are rebound even when no view model is loaded yet, so
                // visible rows can redraw their accepted state.
                viewModel.setAcceptedAnswer(answer);
            }
            // rebind the items affected by the accepted answer
            adapter.notifyChanged(Constants.ViewTypes.SOAPBOX_ANSWER);
            adapter.notifyChanged(Constants.ViewTypes.SOAPBOX_AUTO_ANSWER);
        }
    };

    /**
     * The subscription is kept in disposables. On failure an indefinite Snackbar offers Retry,
     * which calls this method again; the spinner is not shown again for a retry.
     */
    private void fetchViewModel() {
        disposables.add(soapboxManager.getViewModel(QuestionViewModel.class, type, itemId, 0, true)
                .subscribeWith(new DisposableObserver<QuestionViewModel>() {

                    @Override
                    public void onNext(final QuestionViewModel model) {
                        hideProgressBar();
                        viewModel = model;
                        // The mailbox must be set before setModels, because handleAnswers and
                        // handleAutoAnswer both read it.
                        onMailboxAvailable(viewModel.entry.mailbox);
                        setModels(model);
                    }
                    @Override
                    public void onError(Throwable e) {
                        hideProgressBar();
                        Snackbar.make(recyclerView, R.string.error_try_again_later, Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.retry, view -> fetchViewModel())
                                .show();
                    }

                    @Override
                    public void onComplete() {
                    }
                })
        );
    }

    /**
     * All adapter models are replaced first. The answer rows are then set on their own through
     * handleAnswers, and only when answers exist.
     */
    public void setModels(QuestionViewModel model) {
        adapter.setModels(listModelFactory.createSoapboxDetail(model, soapboxActionListener, null));
        if (model.answers != null && !model.answers.isEmpty()) {
            handleAnswers(viewModel.entry, model.answers);
        }
        // The bot placeholder is added after the answers so that it sits at the end of the list.
        if (soapboxManager.shouldFetchAutoAnswer(viewModel)) {
            handleAutoAnswer();
        }
    }

    /**
     * Builds a local placeholder answer with the bot identity and the current time, and adds it in
     * a loading state at the end of the list. For example, with 5 items it goes in at position 5.
     * The fetched answer is later copied into the entry held by that row's model.
     */
    public void handleAutoAnswer() {
        final SoapboxAnswer autoAnswer = new SoapboxAnswer();
        autoAnswer.displayName = getString(R.string.auto_answer_display_name);
        autoAnswer.authorNetwork = "Elnovik";
        autoAnswer.authorNetworkID = "Elnovik_AnswerBot";
        autoAnswer.postTime = System.currentTimeMillis();
        autoAnswer.updateTime = System.currentTimeMillis();
        autoAnswer.mailbox = mailbox;
        final RecyclerViewModel autoAnswerListModel = SoapboxAutoAnswerListModel.create(this, autoAnswer, managersProvider, soapboxActionListener, imageLoader);
        ((SoapboxAutoAnswerListModel) autoAnswerListModel).setLoading(true);
        adapter.addModel(autoAnswerListModel, adapter.getItemCount());

        // A final holder lets the anonymous observer record that onNext ran, which onComplete then
        // checks.
        final AtomicBoolean gotAnswer = new AtomicBoolean(false);
        // The flag is set on subscription, so a back press during the request is logged as a
        // dismissal.
        disposables.add(soapboxManager.fetchAutoAnswer(viewModel).doOnSubscribe((sub) -> {
            isFetchingAutoAnswer = true;
        }).doFinally(() -> {
            isFetchingAutoAnswer = false;
            int index = adapter.indexOf(autoAnswerListModel);
            if (index > -1) {
                adapter.notifyItemChanged(index);
            }
        }).subscribeWith(new DisposableObserver<SoapboxAnswer>() {

            @Override
            public void onNext(SoapboxAnswer answer) {
                gotAnswer.set(true);
                SoapboxAutoAnswerListModel model = (SoapboxAutoAnswerListModel) autoAnswerListModel;
                model.setLoading(false);
                ((SoapboxAnswer) ((SoapboxViewModel)model.getModel()).entry).copy(answer);
            }

            @Override
            public void onError(Throwable t) {
                ((SoapboxAutoAnswerListModel) autoAnswerListModel).setLoading(false);
                LogUtils.LOGI(TAG, "Error fetching auto answer");
            }

            @Override
            public void onComplete() {
                ((SoapboxAutoAnswerListModel) autoAnswerListModel).setLoading(false);
                if (gotAnswer.get()) {
                    // The placeholder joins viewModel.answers only when a value arrived; an error
                    // or an empty completion leaves it out.
                    viewModel.answers.add(autoAnswer);
                }
            }
        }));
    }

    /**
     * Ownership is worked out once for all rows. Answers by blocked authors are skipped, and the
     * owner flag is set only on rows the factory returns as SoapboxAnswerListModel.
     */
    private void handleAnswers(SoapboxQuestion question, final List<SoapboxAnswer> answers) {
        boolean questionOwner = soapboxManager.isQuestionOwner(mailbox, question.questionID);
        List<RecyclerViewModel> list = new ArrayList<>();
        for (SoapboxAnswer answer : answers) {
            // Blocked authors are filtered at every rebuild, including rebuilds after create,
            // delete and edit events.
            if (CommentsManager.getInstance(this).isCommentingUserBlocked(answer.authorNetworkID)) {
                continue;
            }

            SoapboxViewModel model = SoapboxViewModel.create(answer);
            RecyclerViewModel listModel = listModelFactory.createSoapbox(model, soapboxActionListener, true);
            if (listModel instanceof SoapboxAnswerListModel) {
                ((SoapboxAnswerListModel) listModel).setQuestionOwner(questionOwner);
            }
            list.add(listModel);
        }

        adapter.setAnswers(list);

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
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, 2); // rebind the first two items
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener in onCreate, so the manager stops calling into this finished
        // activity.
        soapboxManager.removeListener(soapboxListener);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so its analytics check applies too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public SoapboxActionListener providerSoapboxListener() {
        return soapboxActionListener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The comments listener is attached only between onStart and onStop.
        CommentsManager.getInstance(this).addListener(commentsListener);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount()); // rebind all items
    }

    @Override
    protected void onStop() {
        super.onStop();

        CommentsManager.getInstance(this).removeListener(commentsListener);
    }

    private CommentsManager.BaseCommentListener commentsListener = new CommentsManager.BaseCommentListener() {

        @Override
        public void onUserBlocked(String authorNetworkID) {
            super.onUserBlocked(authorNetworkID);
            // Drops every adapter entry whose author matches the blocked ID without rebuilding
            // from the view model.
            adapter.removeEntries(new BlockUserPredicate(authorNetworkID));
        }
    };

    private void onMailboxAvailable(String mailbox) {
        // A null or empty mailbox on the entry keeps the value taken from the intent.
        if (!TextUtils.isEmpty(mailbox)) {
            this.mailbox = mailbox;
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving while the bot answer is still loading is logged as a dismissal with the mailbox.
        if (isFetchingAutoAnswer) {
            AnalyticsManager.log("User interacted with bot answer",
                    EventParameter.from("mailbox", mailbox),
                    EventParameter.from("decision", "Dismissed"));
        }
        super.onBackPressed();
    }
}
