/*
 * Lists the comments on one soapbox entry and lets the user post a new one. onCreate reads the
 * item, parent, comment-type and comment IDs from the intent, then sets up the adapter, the bottom
 * input and two CommentsManager listeners. On the first onStart, comments are fetched through a
 * Delegate, which loads the entry's view model, fills the header and returns the cached, filtered
 * comments. handleComments turns them into a title row followed by one model per comment, and may
 * scroll to a requested comment. Posting goes through CommentsManager, whose callback reloads the
 * list and scrolls to the new comment. The listeners are attached in onStart and detached in
 * onStop.
 */
package com.elnovik;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.features.comments.BaseCommentViewActionListener;
import com.elnovik.features.comments.BaseCommentsListener;
import com.elnovik.features.comments.CommentViewActionListener;
import com.elnovik.features.comments.CommentsAdapterListener;
import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.features.soapbox.SoapboxViewModel;
import com.elnovik.model.Comment;
import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentPostData;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.CommentActionListenerProvider;
import com.elnovik.utilities.CommonUtilities;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.FeedBundle;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.UIUtils;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.BindingHelper;
import com.elnovik.viewadapters.v2.EmptyViewData;
import com.elnovik.viewadapters.v2.recyclermodels.CommentModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;
import com.elnovik.viewadapters.v2.recyclermodels.SimpleTextModel;
import com.elnovik.viewadapters.v2.recyclermodels.TextProvider;
import com.elnovik.views.BottomInputView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

public class CommentsListActivity extends BaseActivity implements CommentActionListenerProvider {


  private static final String TAG = "com.elnovik.CommentsListActivity";
  private RecyclerView recyclerView;
  private BaseErrorHandler baseErrorHandler;

  private String topic;
  private long itemID;
  private long parentID;
  private long commentID;
  private int commentType;
  private List<Comment> comments;
  private ListModelFactory listModelFactory;
  private CommentViewActionListener commentViewActionListener;

  private ImageLoader imageLoader;
  private CommentsManager commentsManager;
  private ProgressBar progressBar;

  private Comment repliedComment;
  private BottomInputView bottomInputView;
  private BaseRecyclerViewAdapter adapter;
  private CommentsAdapterListener commentsAdapterListener;
  /**
   * Passes every error reported by CommentsManager to the shared error handler; it is attached
   * only between onStart and onStop.
   */
  private CommentsManager.CommentsListener commentErrorListener = new BaseCommentsListener()
  {
    @Override
    public void onError(int errorCode, Object... objs)
    {
      baseErrorHandler.onError(errorCode, objs);
    }
  };
  private Delegate delegate;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_comments_list);
    imageLoader = new ImageLoader(this);
    commentsManager = CommentsManager.getInstance(this);
    baseErrorHandler = new BaseErrorHandler(this);
    listModelFactory = new ListModelFactory(this, imageLoader);
    // Missing IDs default to -1 and a missing type to 0; only itemID is required.
    itemID = getIntent().getLongExtra("itemID", -1);
    parentID = getIntent().getLongExtra("parent_id", -1);
    commentType = getIntent().getIntExtra("bundle_comment_type", 0);
    commentID = getIntent().getLongExtra("bundle_comment_id", -1);
    delegate = createDelegate();

    // Finishing here skips all view setup, which is why onDestroy checks recyclerView for null.
    if (itemID == -1 || delegate == null) {
      LogUtils.LOGI(TAG, "Must provide itemID || delegate was null");
      finish();
      return;
    }

    UIUtils.initToolbar(this, getToolbar(), R.string.comments, true);

    recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    progressBar = (ProgressBar) findViewById(R.id.progress);
    adapter = new BaseRecyclerViewAdapter(this);
    new FeedBundle.Builder()
      .withRecyclerView(recyclerView)
      .withEmptyViewData(new EmptyViewData(this, R.string.nothing_here, 0))
      .withBaseAdapter(adapter)
      .build()
      .setDecorations(false, false);

    // The same list is handed to both comment listeners below.
    List<Class<?>> modelTypes = new ArrayList<>();
    modelTypes.add(SimpleTextModel.class);

    delegate = createDelegate();
    initBottomInputView();

    commentViewActionListener = new BaseCommentViewActionListener(adapter, this, getSupportFragmentManager(), modelTypes, itemID, commentType);

    // Runs after a post completes. It clears the progress and input, hides the keyboard and
    // rebuilds the list from CommentsManager's cache for this item. It then scrolls to the new
    // comment, looked up by ID once the adapter holds the refreshed models.
    commentsAdapterListener = new CommentsAdapterListener(adapter, commentsManager, new Action<Comment>()
    {
      @Override
      public void act(Comment comment)
      {
        bottomInputView.showProgress(false);
        bottomInputView.clearInput();
        UIUtils.hideKeyboard(bottomInputView.getInputEditText());
        SoapboxComments soapboxComments = commentsManager.getSoapboxComments(itemID);
        if (soapboxComments != null) {
          comments = soapboxComments.getAllCommentsFiltered();
          showComments(comments);
        }
        int commentIndex = adapter.indexOfID(comment.id);
        if (commentIndex != -1) {
          recyclerView.scrollToPosition(commentIndex);
        }
      }
    }, modelTypes, itemID);
  }

  private Delegate createDelegate()
  {
    return new SoapboxCommentsDelegate();
  }

  private void handleComments(final List<Comment> comments)
  {
    // Does nothing when there is no list or comments are disabled, leaving whatever the adapter
    // already shows.
    if (comments == null || !CommentsManager.isEnabled()) {
      return;
    }
    // Filtering runs on a copy, so the list passed in, which may be the same object as the
    // comments field, is left unchanged.
    List<Comment> filteredComments = new ArrayList<>(comments);
    commentsManager.filterComments(filteredComments, commentType);

    List<CommentModel> commentModels = listModelFactory.createCommentModels(
      filteredComments, commentViewActionListener, commentType);

    // The count is recomputed from the captured list each time the title is drawn. For example, 5
    // comments of which 2 are filtered out give "3 " followed by the plural form for 3.
    SimpleTextModel commentsTitle = new SimpleTextModel(this, new TextProvider()
    {
      @Override
      public CharSequence provide()
      {
        List<Comment> filteredComments = new ArrayList<>(comments);
        commentsManager.filterComments(filteredComments, commentType);
        int numComments = filteredComments.size();
        return String.valueOf(numComments).concat(" ").concat(getResources().getQuantityString(R.plurals.comments_plurals, numComments));
      }
    });
    commentsTitle.setBackgroundColor(R.color.transparent);
    commentsTitle.setTextColor(R.color.default_text_color_lighter);
    commentsTitle.setPadding(CommonUtilities.getSizeInDp(this, 8));
    commentsTitle.setTextSize(14);
    List<RecyclerViewModel> models = new ArrayList<>();
    // The title sits at position 0 ahead of the comments, which is why onStart rebinds rows
    // starting from index 1.
    models.add(commentsTitle);
    models.addAll(commentModels);
    adapter.setModels(models);
    maybeScroll();
  }

  private void maybeScroll()
  {
    // Reads the intent extra rather than the commentID field. The extra is removed before
    // scrolling, so the jump and highlight happen at most once, not on every reload of the list.
    long commentID = getIntent().getLongExtra("bundle_comment_id", -1);
    if(commentID != -1) {
      getIntent().removeExtra("bundle_comment_id");
      int index = adapter.indexOfID(commentID);
      if(index != -1) {
        RecyclerViewModel model = adapter.getModelAt(index);
        // Only comment rows are scrolled to and highlighted; a matching ID on any other row type
        // is ignored.
        if(model.getItemType() == Constants.ViewTypes.COMMENT) {
          recyclerView.scrollToPosition(index);
          CommentModel commentModel = (CommentModel) model;
          commentModel.animateBackground();
        }
      }
    }
  }

  private void fetchComments()
  {
    // The list stays hidden until the stream completes or fails.
    showProgressBar();
    // The subscription goes into disposables so BaseActivity clears it in onDestroy; results are
    // delivered on the main thread.
    disposables.add(delegate.fetchComments()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribeWith(new DisposableObserver<List<Comment>>() {

        @Override
        public void onNext(List<Comment> comments) {
          // Kept so that a later onStart rebinds the rows instead of fetching again.
          CommentsListActivity.this.comments = comments;
          showComments(comments);
        }

        @Override
        public void onError(Throwable e) {
          hideProgressBar();
          adapter.showEmptyView();
          LogUtils.LOGW(TAG, String.format("Error fetching comments: %s", e.getMessage()));
        }

        @Override
        public void onComplete() {
          hideProgressBar();
        }
      }));

  }

  public void showComments(List<Comment> comments)
  {
    // The list must be non-null; an empty list shows the empty view without building a title row.
    if (!comments.isEmpty()) {
      handleComments(comments);
    }
    else {
      adapter.showEmptyView();
    }
  }

  private void showProgressBar()
  {
    // INVISIBLE rather than GONE keeps the list's space in the layout while the progress bar
    // shows.
    recyclerView.setVisibility(View.INVISIBLE);
    progressBar.setVisibility(View.VISIBLE);
  }

  private void hideProgressBar()
  {
    recyclerView.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  private void hideKeyboard()
  {
    UIUtils.hideKeyboard((bottomInputView.getInputEditText()));
  }


  @Override
  protected void onStart()
  {
    super.onStart();
    // comments stays null until the first successful emission, so every start before then fetches
    // again; after that, only the rows after the title are rebound.
    if (comments == null) {
      fetchComments();
    }
    else {
      if (adapter.getItemCount() > 1) {
        adapter.notifyItemRangeChanged(1, adapter.getItemCount());
      }
    }
    commentsManager.addListener(commentErrorListener);
    commentsManager.addListener(commentsAdapterListener);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    commentsManager.removeListener(commentErrorListener);
    commentsManager.removeListener(commentsAdapterListener);
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (recyclerView != null) {
      recyclerView.clearOnScrollListeners();
    }
  }


  private void initBottomInputView()
  {
    bottomInputView = (BottomInputView) findViewById(R.id.bottom_input);
    bottomInputView.init(imageLoader);
    // On submit, content that CommentsManager rejects is ignored. Otherwise the input shows
    // progress, which the post callback built in onCreate turns off.
    bottomInputView.setListener(() -> {
      String content = bottomInputView.getInput();
      if (commentsManager.isValidCommentContent(content)) {
        bottomInputView.showProgress(true);
        new Comment().body = content;
        CommentPostData data = CommentPostData.createForSoapbox(content, null, commentType, itemID);
        commentsManager.post(data);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The keyboard is hidden for any menu item, before the home case goes back.
    hideKeyboard();
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }



  /* COMMENT VIEW LISTENER CODE */
  @Override
  public CommentViewActionListener provideCommentsListener()
  {
    return commentViewActionListener;
  }

  /**
   * Abstracts how comments are fetched; createDelegate always returns the soapbox variant.
   */
  private abstract class Delegate {
    abstract public Observable<List<Comment>> fetchComments();
  }

  private class SoapboxCommentsDelegate extends Delegate {
    SoapboxViewModel viewModel = null;

    @Override
    public Observable<List<Comment>> fetchComments() {
      // Asks the soapbox manager for the entry's view model using the mapped entry type, itemID
      // and parentID, then reads the comments cached under the view model's own item ID.
      int type = getType(commentType);
      return managersProvider.getSoapboxManager().getViewModel(
          SoapboxViewModel.class, type, itemID, parentID, true)
        .map(viewModel -> {
          SoapboxComments comments = commentsManager.getSoapboxComments(viewModel.getItemId());
          // With no cached comments the header is not filled and an empty list is returned, so the
          // list shows its empty view.
          if (comments == null) {
            return new ArrayList<>();
          }
          initHeader(viewModel);
          return comments.getAllCommentsFiltered();
        });
    }

    public void initHeader(SoapboxViewModel viewModel)
    {
      // The header is filled only if the layout contains it.
      ViewGroup headerView = (ViewGroup) findViewById(R.id.comments_list_header);
      if (headerView != null) {
        headerView.setVisibility(View.VISIBLE);

        Context context = headerView.getContext();
        TextView title = (TextView) headerView.findViewById(R.id.text_title);
        TextView body = (TextView) headerView.findViewById(R.id.text_body);
        TextView metadata = (TextView) headerView.findViewById(R.id.text_metadata);
        ImageView userAvatar = (ImageView) headerView.findViewById(R.id.user_avatar);
        SoapboxEntry entry = viewModel.entry;

        // Answers and questions get a prefix naming the author; other types get none. A question
        // takes its own title as suffix, and any other entry takes its parent's title when it has
        // a parent.
        String prefix = "";
        String suffix = "";
        if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
          prefix = getString(R.string.comments_header_answer_prefix, viewModel.entry.displayName);
        } else if (entry.getType() == SoapboxEntry.TYPE_QUESTION) {
          prefix = getString(R.string.comments_header_question_prefix, viewModel.entry.displayName);
        }

        if (viewModel.entry.getType() == SoapboxEntry.TYPE_QUESTION) {
          suffix = entry.getTitle();
        } else if (viewModel.parentModel != null) {
          suffix = viewModel.parentModel.entry.getTitle();
        }

        SpannableStringBuilder s =
          new SpannableStringBuilder(prefix.concat(" " + suffix));

        int blue = ContextCompat.getColor(context, R.color.light_blue);

        // The colour runs from the end of the prefix to the end of the text, covering the space
        // and the suffix. For example, a 10-character prefix and the title "Hi" give 13
        // characters, with characters 10 to 13 in blue.
        s.setSpan(new ForegroundColorSpan(blue), prefix.length(), s.length(),
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        title.setText(s);

        BindingHelper helper = new BindingHelper(managersProvider);
        metadata.setText(helper.getSoapboxMetadata(entry, context));
        // TextUtils.isEmpty treats null and "" alike, so the body view is hidden in both cases.
        if (!TextUtils.isEmpty(viewModel.entry.getBody())) {
          body.setVisibility(View.VISIBLE);
          body.setText(viewModel.entry.getBody());
        } else {
          body.setVisibility(View.GONE);
        }

        imageLoader.loadUserAvatar(userAvatar, entry.authorNetwork, entry.authorNetworkID);
      }
    }

    // Maps the comment type to the soapbox entry type
    private int getType(int commentType) {
      // Any comment type not listed here falls back to TYPE_POST.
      if (commentType == Comment.TYPE_SOAPBOX_ANSWER) {
        return SoapboxEntry.TYPE_ANSWER;
      } else if (commentType == Comment.TYPE_SOAPBOX_QUESTION) {
        return SoapboxEntry.TYPE_QUESTION;
      } else if (commentType == Comment.TYPE_SOAPBOX_POLL) {
        return SoapboxEntry.TYPE_POLL;
      } else {
        return SoapboxEntry.TYPE_POST;
      }
    }
  }
}
