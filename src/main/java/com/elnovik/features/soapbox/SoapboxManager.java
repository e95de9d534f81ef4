/*
 * Coordinates community traffic. Requests go out through NetworkService on the io scheduler,
 * results return on the main thread, and dispatch delivers outcomes to registered SoapboxListeners
 * on the main looper. State is shared across calls. metadatas mirrors SoapboxStore rows, and vote
 * and report change it before the server answers. entryMailboxes records each entry's mailbox so
 * lookups in the mailbox-keyed DataManager caches find it. Plain sets track deleted entries, poll
 * results in flight and questions already asked for a bot answer. When login fails, vote,
 * castPollVote, delete, report and acceptAnswer keep a retry runnable, which executePendingRetries
 * replays.
 */
package com.elnovik.features.soapbox;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.elnovik.R;
import com.elnovik.connection.BaseResponse;
import com.elnovik.connection.NetworkService;
import com.elnovik.data.DataManager;
import com.elnovik.data.ViewModelApiRequest;
import com.elnovik.data.cache.CachedDataWrapper;
import com.elnovik.database.SoapboxStore;
import com.elnovik.extras.ElnoVikApplication;
import com.elnovik.features.soapbox.api.ErrorCodeMapper;
import com.elnovik.features.soapbox.api.GetAnswerApi;
import com.elnovik.features.soapbox.api.GetPollApi;
import com.elnovik.features.soapbox.api.GetPostApi;
import com.elnovik.features.soapbox.api.GetQuestionApi;
import com.elnovik.features.soapbox.api.PollModelApiRequest;
import com.elnovik.features.soapbox.api.SoapboxApiHelper;
import com.elnovik.model.SoapboxMetadata;
import com.elnovik.social.CommentsManager;
import com.elnovik.utilities.Action;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.LogUtils;
import com.elnovik.utilities.SharedPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Business logic of the community (soapbox): mailboxes and feeds, entries with their caches,
 * votes, poll votes, reports, deletes, blocks, answers and the answer bot.
 * Votes, poll votes/read tokens and reports are kept as SoapboxMetadata through the SoapboxStore.
 */
public class SoapboxManager {

	public static String TAG = "SoapboxManager";

	private final ElnoVikApplication app;
	private final NetworkService networkService;
	private final SoapboxStore store;

	/**
	 * Per-type loaders that merge cached and server view models. The poll and question loaders
	 * receive this manager, and the answer loader is given the question loader.
	 */
	private final GetPostApi getPostApi;
	private final GetPollApi getPollApi;
	private final GetQuestionApi getQuestionApi;
	private final GetAnswerApi getAnswerApi;

	/**
	 * CopyOnWriteArrayList lets dispatch iterate while a listener adds or removes itself.
	 */
	private final List<SoapboxListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by server id. vote, report and castPollVote change the values in place and then
	 * persist them.
	 */
	private final Map<Long, SoapboxMetadata> metadatas = new ConcurrentHashMap<>();
	// mailbox of every entry seen, the key of the DataManager caches
	private final Map<Long, String> entryMailboxes = new ConcurrentHashMap<>();
	/**
	 * Ids deleted in this process only. The set is not persisted, so after a restart such entries
	 * show again if the server still returns them.
	 */
	private final Set<Long> deletedEntries = new HashSet<>();
	/**
	 * Poll ids with a result request outstanding. shouldFetchPollResults checks this set, and
	 * doFinally removes the id.
	 */
	private final Set<Long> pollResultsInFlight = new HashSet<>();
	/**
	 * Question ids already asked for a bot answer. The set is never cleared, so each question is
	 * asked at most once per process.
	 */
	private final Set<Long> autoAnswerRequested = new HashSet<>();
	/**
	 * Handler on the main looper, used to replay retries and to move dispatch onto the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Only the latest failed action is kept, so a newer login failure replaces an older pending
	 * retry.
	 */
	private Runnable retryRunnable;

	public SoapboxManager(ElnoVikApplication app, NetworkService networkService, SoapboxStore store) {
		this.app = app;
		this.networkService = networkService;
		this.store = store;
		this.getPostApi = new GetPostApi(app, new SoapboxViewModel<>(new SoapboxPost()), networkService);
		this.getPollApi = new GetPollApi(app, new SoapboxViewModel<>(new SoapboxPoll()), networkService, this);
		this.getQuestionApi = new GetQuestionApi(app, new QuestionViewModel(new SoapboxQuestion()), networkService, this);
		// Built after getQuestionApi because it is handed that loader.
		this.getAnswerApi = new GetAnswerApi(app, new SoapboxViewModel<>(new SoapboxAnswer()), networkService, getQuestionApi);

		// Loads on io. Until the store emits, metadatas is empty, and isReported and
		// hasUserCastedVote answer false.
		store.getMetadatas()
				.subscribeOn(Schedulers.io())
				.subscribe(this::loadMetadatas, t -> LogUtils.LOGE(TAG, "Could not load soapbox metadata"));
	}

	// Rows of the same entry are merged, later rows winning (SoapboxStore.setStatus adds a row per change)
	private void loadMetadatas(List<SoapboxMetadata> rows) {
		for (SoapboxMetadata row : rows) {
			SoapboxMetadata metadata = metadatas.get(row.serverId);
			if (metadata == null) {
				// The first row for an id becomes the record that later rows are merged into.
				metadatas.put(row.serverId, new SoapboxMetadata(row));
				continue;
			}
			// A zero status or an empty token or option in a later row keeps the earlier value.
			// For example, rows (status 1, token "") then (status 0, token "t") merge to status 1
			// and token "t".
			if (row.status != 0) {
				metadata.status = row.status;
			}
			if (!TextUtils.isEmpty(row.readToken)) {
				metadata.readToken = row.readToken;
			}
			if (!TextUtils.isEmpty(row.votedOption)) {
				metadata.votedOption = row.votedOption;
			}
		}
	}

	/**
	 * True when logged in, and when the login is anonymous, only if that account is linked to a
	 * social login.
	 */
	public static boolean isAllowedToCompose() {
		return CommentsManager.isLoggedIn()
				&& (!CommentsManager.isLoggedInAnonymously() || CommentsManager.isAnonymousLinkedToSocial());
	}

	public static boolean isAutoAnswer(SoapboxAnswer answer) {
		// The constant is on the left, so an answer with a null author network id is not
		// automatic.
		return Constants.OP_AUTHOR_NETWORK_ID.equals(answer.authorNetworkID);
	}

	// Listeners

	public void addListener(SoapboxListener listener) {
		// Ignores null and duplicates, so a listener added twice is still called once per event.
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(SoapboxListener listener) {
		listeners.remove(listener);
	}

	// Feeds

	public Single<List<String>> getMailBoxes() {
		return networkService.getMailBoxes()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	public Single<List<SoapboxViewModel>> getFeed(final String mailbox, boolean force) {
		// Unless forced, whatever DataManager holds for the mailbox is returned without a network
		// call. The list is copied, but the view models in it are shared with the cache. This path
		// emits on the subscribing thread, while the network path delivers on the main thread.
		if (!force) {
			CachedDataWrapper<List<SoapboxViewModel>> cached = DataManager.getInstance().getSoapboxFeedEntries(mailbox);
			if (cached != null) {
				return Single.<List<SoapboxViewModel>>just(new ArrayList<>(cached.getData()));
			}
		}
		return networkService.getFeed(mailbox)
				.map(entries -> {
					List<SoapboxViewModel> models = new ArrayList<>();
					for (SoapboxEntry entry : entries) {
						// Entries without a mailbox take the requested one, so later cache lookups
						// by mailbox find them.
						if (entry.mailbox == null) {
							entry.mailbox = mailbox;
						}
						entry.extractImages();
						// Remembered per id so getViewModel can build requests with the right
						// mailbox.
						entryMailboxes.put(entry.getID(), entry.mailbox);
						models.add(SoapboxViewModel.create(entry));
					}
					// Stores the fresh models under the mailbox; create later inserts new entries
					// at the front of this cached list.
					DataManager.getInstance().storeSoapboxEntries(mailbox, models);
					return models;
				})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	/**
	 * Hidden when deleted in this process, reported by this user, or written by a blocked author.
	 */
	public boolean canDisplayViewModel(SoapboxViewModel viewModel) {
		SoapboxEntry entry = viewModel.entry;
		return !isDeleted(entry) && !isReported(entry)
				&& !CommentsManager.getInstance(app).isCommentingUserBlocked(entry.authorNetworkID);
	}

	public Single<List<SoapboxEntry>> getUserGeneratedContentForUser(JsonObject user) {
		// Unlike getFeed, it sets no schedulers and neither caches nor records mailboxes, so the
		// caller chooses the threads.
		return networkService.getUserGeneratedContent(user).map(entries -> {
			for (SoapboxEntry entry : entries) {
				entry.extractImages();
			}
			return entries;
		});
	}

	// View models

	public SoapboxViewModel createViewModel(SoapboxEntry entry) {
		return SoapboxViewModel.create(entry);
	}

	/**
	 * Cached view model (when there is one) followed by the one from the server.
	 * Types: 0 poll, 1 post (6 tip), 2 question, 4 answer (parentID is its question).
	 */
	public <T extends SoapboxViewModel> Observable<T> getViewModel(final Class<T> clazz, int type, long itemID, long parentID, boolean isDetailView) {
		// An unknown id uses the empty mailbox, the same fallback key the other cache lookups use.
		String mailbox = entryMailboxes.get(itemID);
		if (mailbox == null) {
			mailbox = "";
		}
		Observable<? extends SoapboxViewModel> result;
		if (type == SoapboxEntry.TYPE_POLL) {
			// Carries the stored read token, which is null when no metadata exists for the poll.
			PollModelApiRequest request = new PollModelApiRequest(getReadToken(itemID), itemID, isDetailView);
			// Poll requests take the mailbox through their topic field instead of the constructor.
			request.topic = mailbox;
			result = getPollApi.getAsMerge(request);
		} else if (type == SoapboxEntry.TYPE_QUESTION) {
			result = getQuestionApi.getAsMerge(new ViewModelApiRequest(itemID, parentID, isDetailView, mailbox));
		} else if (type == SoapboxEntry.TYPE_ANSWER) {
			result = getAnswerApi.getAsMerge(new ViewModelApiRequest(itemID, parentID, isDetailView, mailbox));
		} else {
			// Every other type, posts and tips included, goes to the post loader.
			result = getPostApi.getAsMerge(new ViewModelApiRequest(itemID, parentID, isDetailView, mailbox));
		}
		// Each emitted model refreshes the id-to-mailbox map. The cast throws ClassCastException
		// if clazz does not match the loader's model, for example asking for QuestionViewModel
		// with type 0.
		return result.doOnNext(model -> entryMailboxes.put(model.getItemId(), model.entry.mailbox == null ? "" : model.entry.mailbox))
				.map(clazz::cast);
	}

	// Metadata

	public SoapboxMetadata getMetadata(long id) {
		return metadatas.get(id);
	}

	/**
	 * Registers an empty record on first use but does not persist it; callers persist after they
	 * change it.
	 */
	private SoapboxMetadata getOrCreateMetadata(SoapboxEntry entry) {
		SoapboxMetadata metadata = metadatas.get(entry.getID());
		if (metadata == null) {
			metadata = new SoapboxMetadata(entry.getID(), entry.getType());
			metadatas.put(entry.getID(), metadata);
		}
		return metadata;
	}

	private String getReadToken(long id) {
		SoapboxMetadata metadata = metadatas.get(id);
		return metadata != null ? metadata.readToken : null;
	}

	/**
	 * Writes in the background on io. Failures are only logged, so the in-memory map and the store
	 * can differ.
	 */
	private void persist(Completable completable) {
		completable.subscribeOn(Schedulers.io())
				.subscribe(() -> {}, t -> LogUtils.LOGE(TAG, "Could not save soapbox metadata"));
	}

	public boolean isDeleted(SoapboxEntry entry) {
		return deletedEntries.contains(entry.getID());
	}

	public boolean isReported(SoapboxEntry entry) {
		SoapboxMetadata metadata = metadatas.get(entry.getID());
		return metadata != null && metadata.isReported();
	}

	public boolean isQuestionOwner(String mailbox, long questionID) {
		// Only the cached question is consulted, so with no cached copy the answer is false.
		SoapboxViewModel model = DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_QUESTION, mailbox == null ? "" : mailbox, questionID);
		return model != null && CommentsManager.isCurrentUser(model.entry.authorNetworkID);
	}

	// Actions

	private boolean assertLogin(Runnable retry) {
		// Returns true when logged in. Otherwise it saves retry, reports the login error to
		// listeners with no entry, and returns false, so the caller must stop.
		int error = CommentsManager.getLoginErrorCode();
		if (error != Constants.Errors.NO_ERROR) {
			retryRunnable = retry;
			dispatchOnError(error);
			return false;
		}
		return true;
	}

	/**
	 * Posts the retry instead of running it, so it runs on the main thread after the current call
	 * returns. The field is cleared either way.
	 */
	public void executePendingRetries() {
		if (retryRunnable != null) {
			handler.post(retryRunnable);
		}
		retryRunnable = null;
	}

	// Sends an action whose answer only tells success or an error; onSuccess runs on the main thread
	private void send(Single<BaseResponse> request, final SoapboxEntry entry, final Runnable onSuccess) {
		// ErrorCodeMapper is applied first, and the errorCode checked below is the one on the
		// response it returns. A null onSuccess means only failures are reported.
		request.map(new ErrorCodeMapper<>())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(response -> {
					if (response.errorCode != Constants.Errors.NO_ERROR) {
						dispatchOnError(response.errorCode, entry);
					} else if (onSuccess != null) {
						onSuccess.run();
					}
				}, t -> {
					LogUtils.LOGI(TAG, "Soapbox request failed " + t.getMessage());
					// Transport failures and any other exception reach listeners as ERROR_UNKNOWN.
					dispatchOnError(Constants.Errors.ERROR_UNKNOWN, entry);
				});
	}

	public void vote(final SoapboxEntry entry, final boolean upVote) {
		// On login failure the same vote is queued for executePendingRetries.
		if (!assertLogin(() -> vote(entry, upVote))) {
			return;
		}
		// Authors cannot vote on their own entries.
		if (CommentsManager.isCurrentUser(entry.authorNetworkID)) {
			dispatchOnError(Constants.Errors.ERROR_CANNOT_VOTE_SELF_POST, entry);
			return;
		}
		SoapboxMetadata metadata = getOrCreateMetadata(entry);
		// Repeating the current vote does nothing, but switching direction is allowed.
		if ((upVote && metadata.isUpVoted()) || (!upVote && metadata.isDownVoted())) {
			return;
		}
		// When switching from down to up, downVotes drops here, for example from 3 to 2, and
		// upVotes rises below, from 5 to 6, so the entry shows the new totals at once.
		if (metadata.isUpVoted()) {
			entry.upVotes--;
		} else if (metadata.isDownVoted()) {
			entry.downVotes--;
		}
		if (upVote) {
			entry.upVotes++;
			metadata.upVote();
		} else {
			entry.downVotes++;
			metadata.downVote();
		}
		// Counts and status are changed and persisted before the request. If the request fails,
		// listeners only get onError.
		persist(store.setStatus(entry.getID(), entry.getType(), metadata.status));

		// SoapboxApiHelper picks the action, named type and topic from the entry type, the
		// direction and the mailbox.
		SoapboxApiHelper helper = SoapboxApiHelper.vote(entry.getType(), upVote, entry.mailbox);
		send(networkService.vote(helper.getAction(), helper.getNamedType(), entry.getID(), helper.getTopic(), CommentsManager.getBaseJsonObject()),
				entry, () -> dispatchOnEntryVoted(entry, upVote));
	}

	public void castPollVote(final SoapboxPoll poll, final String option) {
		if (!assertLogin(() -> castPollVote(poll, option))) {
			return;
		}
		// Returns without any callback when this user already voted or the poll has expired.
		if (hasUserCastedVote(poll) || poll.isPollExpired()) {
			return;
		}
		JsonObject body = CommentsManager.getBaseJsonObject();
		body.addProperty("option", option);
		networkService.castPollVote(poll.pollID, body)
				.map(new ErrorCodeMapper<>())
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(response -> {
					if (response.errorCode != Constants.Errors.NO_ERROR) {
						dispatchOnError(response.errorCode, poll);
						return;
					}
					// Unlike vote and report, the metadata changes only after the server accepts
					// the vote.
					SoapboxMetadata metadata = getOrCreateMetadata(poll);
					metadata.votedOption = option;
					if (response.poll != null && response.poll.pollResult != null) {
						// Takes the read token from the reply when one is present; otherwise the
						// stored token stays.
						metadata.readToken = response.poll.pollResult.readToken;
					}
					persist(store.setVotedOption(metadata));
					// Then fetches the results with that token, so listeners get
					// onPollResultReceived.
					fetchPollResultsWithCallback(poll);
				}, t -> dispatchOnError(Constants.Errors.ERROR_UNKNOWN, poll));
	}

	public boolean hasUserCastedVote(SoapboxPoll poll) {
		SoapboxMetadata metadata = metadatas.get(poll.getID());
		return metadata != null && metadata.userCastedPollVote();
	}

	public boolean hasUserVotedOption(SoapboxPoll poll, String option) {
		SoapboxMetadata metadata = metadatas.get(poll.getID());
		// A null option never matches, even when votedOption is null.
		return metadata != null && option != null && option.equals(metadata.votedOption);
	}

	/**
	 * Fetch only when results are missing, no request for this poll is outstanding, and the user
	 * has voted or the poll has ended.
	 */
	public boolean shouldFetchPollResults(SoapboxPoll poll) {
		return poll != null && !poll.hasPollResults() && !pollResultsInFlight.contains(poll.pollID)
				&& (hasUserCastedVote(poll) || poll.isPollExpired());
	}

	public void fetchPollResultsWithCallback(final SoapboxPoll poll) {
		// The token is read before the request and written onto pollResult afterwards, whichever
		// branch ran.
		final String readToken = getReadToken(poll.pollID);
		// Added before subscribing, so a shouldFetchPollResults call in the meantime returns
		// false.
		pollResultsInFlight.add(poll.pollID);
		networkService.getPollResult(poll.pollID, readToken)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doFinally(() -> pollResultsInFlight.remove(poll.pollID))
				.subscribe(response -> {
					if (response.poll != null) {
						// The mailbox is kept aside and restored only if setFromResult leaves
						// poll.mailbox null.
						String mailbox = poll.mailbox;
						poll.setFromResult(response);
						if (poll.mailbox == null) {
							poll.mailbox = mailbox;
						}
					} else {
						// A reply carrying only vote counts updates pollResult in place, creating
						// it if needed.
						if (poll.pollResult == null) {
							poll.pollResult = new PollResult();
						}
						poll.pollResult.votes = response.votes;
					}
					poll.pollResult.readToken = readToken;
					dispatchOnPollResultReceived(poll);
				}, t -> LogUtils.LOGI(TAG, "Could not fetch poll results " + t.getMessage()));
	}

	public boolean delete(final SoapboxEntry entry) {
		// Only the author may delete. A non-author gets false with no listener call, and a login
		// failure queues a retry.
		if (!CommentsManager.isCurrentUser(entry.authorNetworkID) || !assertLogin(() -> delete(entry))) {
			return false;
		}
		// Marked before the request, so canDisplayViewModel hides the entry at once. The mark
		// stays even if the server refuses.
		deletedEntries.add(entry.getID());
		send(networkService.delete(SoapboxApiHelper.delete(entry.getType()).getNamedType(), entry.getID(), CommentsManager.getBaseJsonObject()),
				entry, () -> dispatchOnEntryDeleted(entry));
		return true;
	}

	public boolean report(final SoapboxEntry entry) {
		if (!assertLogin(() -> report(entry))) {
			return false;
		}
		// The status is changed and persisted first, so the entry is hidden at once. Success
		// dispatches no event.
		SoapboxMetadata metadata = getOrCreateMetadata(entry);
		metadata.report();
		persist(store.setStatus(entry.getID(), entry.getType(), metadata.status));
		send(networkService.report(SoapboxApiHelper.report(entry.getType()).getNamedType(), entry.getID(), CommentsManager.getBaseJsonObject()),
				entry, null);
		return true;
	}

	public void block(SoapboxEntry entry) {
		CommentsManager.getInstance(app).blockUser(entry.authorNetworkID, entry.displayName);
	}

	// Questions and answers

	public void acceptAnswer(final SoapboxAnswer answer, final long questionID) {
		if (!assertLogin(() -> acceptAnswer(answer, questionID))) {
			return;
		}
		// On success, the cached question is updated if there is one. Otherwise a minimal question
		// holding only the id, mailbox and accepted answer is built, so listeners still receive
		// both objects.
		send(networkService.acceptAnswer(questionID, answer.answerID, CommentsManager.getBaseJsonObject()), answer, () -> {
			SoapboxQuestion question;
			SoapboxViewModel model = DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_QUESTION, answer.mailbox == null ? "" : answer.mailbox, questionID);
			if (model instanceof QuestionViewModel) {
				((QuestionViewModel) model).setAcceptedAnswer(answer);
				question = ((QuestionViewModel) model).entry;
			} else {
				question = new SoapboxQuestion();
				question.questionID = questionID;
				question.mailbox = answer.mailbox;
				question.acceptedAnswer = answer;
				answer.isAccepted = true;
			}
			dispatchOnAnswerAccepted(answer, question);
		});
	}

	public boolean shouldFetchAutoAnswer(QuestionViewModel viewModel) {
		// Only for the current user's own question with no accepted answer, and only once per
		// question id.
		if (viewModel == null || autoAnswerRequested.contains(viewModel.getItemId()) || viewModel.entry.acceptedAnswer != null
				|| !CommentsManager.isCurrentUser(viewModel.entry.authorNetworkID)) {
			return false;
		}
		if (viewModel.answers != null) {
			for (SoapboxAnswer answer : viewModel.answers) {
				// Skipped when a bot answer is already among the question's answers.
				if (isAutoAnswer(answer)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The answer bot's answer to the question, if it found one (empty otherwise).
	 */
	public Observable<SoapboxAnswer> fetchAutoAnswer(final QuestionViewModel viewModel) {
		// Marked before the request, so a failed or empty fetch is not repeated.
		autoAnswerRequested.add(viewModel.getItemId());
		return networkService.getAutoAnswer(viewModel.getItemId())
				.filter(answer -> answer.answerID > 0)
				.map(answer -> {
					// The question id and mailbox are set from the view model, so
					// onAutoAnswerEngaged can find the cached question later.
					answer.questionID = viewModel.getItemId();
					answer.mailbox = viewModel.entry.mailbox;
					return answer;
				})
				.toObservable()
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	public void onAutoAnswerEngaged(final SoapboxAnswer answer, final boolean accepted) {
		// Accepting shows the answer. Rejecting removes it from the cached question, if that
		// question is cached, before the server is told.
		if (accepted) {
			answer.isVisible = true;
		} else {
			SoapboxViewModel model = DataManager.getInstance().getSoapboxViewModel(SoapboxEntry.TYPE_QUESTION, answer.mailbox == null ? "" : answer.mailbox, answer.questionID);
			if (model instanceof QuestionViewModel) {
				((QuestionViewModel) model).removeAnswer(answer.answerID);
			}
		}
		JsonObject body = CommentsManager.getBaseJsonObject();
		body.addProperty("accepted", accepted);
		// Failures reach listeners; success is silent.
		send(networkService.autoAnswerEngaged(answer.answerID, body), answer, null);
	}

	public void saveAnswerDraft(String body, long questionID, long answerID) {
		SharedPreference.writeString(answerDraftKey(questionID, answerID), body);
	}

	public String getAnswerDraft(long questionID, long answerID) {
		return SharedPreference.readString(answerDraftKey(questionID, answerID), "");
	}

	private static String answerDraftKey(long questionID, long answerID) {
		// For example, question 42 and answer 0 give the key sp_answer_draft_42_0.
		return "sp_answer_draft_" + questionID + "_" + answerID;
	}

	// Create and edit

	/**
	 * Creates the poll, post or question built by SoapboxApiHelper in the given mailbox.
	 */
	public Single<SoapboxEntry> create(SoapboxApiHelper request, final String mailbox) {
		// Unlike vote, a login failure queues no retry. Listeners get the error and the Single
		// fails.
		int loginError = CommentsManager.getLoginErrorCode();
		if (loginError != Constants.Errors.NO_ERROR) {
			dispatchOnError(loginError);
			return Single.error(new IllegalStateException("Not logged in"));
		}
		JsonObject body = request.getJsonObject();
		body.addProperty("mailbox", mailbox);
		Single<? extends SoapboxEntry> result;
		// The named type picks the endpoint, and anything that is neither a poll nor a question is
		// sent as a post.
		if (SoapboxApiHelper.NAMED_TYPE_POLL.equals(request.getNamedType())) {
			// checked turns an error code or a missing entry into RequestErrorException, which
			// finishCreate reports.
			result = networkService.createPoll(body).map(new ErrorCodeMapper<>()).map(r -> checked(r, r.poll));
		} else if (SoapboxApiHelper.NAMED_TYPE_QUESTION.equals(request.getNamedType())) {
			result = networkService.createQuestion(body).map(new ErrorCodeMapper<>()).map(r -> checked(r, r.question));
		} else {
			result = networkService.createPost(body).map(new ErrorCodeMapper<>()).map(r -> checked(r, r.post));
		}
		return finishCreate(result.map(entry -> {
			if (entry.mailbox == null) {
				entry.mailbox = mailbox;
			}
			// The new entry goes to the top of the cached feed for its mailbox, when that feed is
			// cached, so a later non-forced getFeed shows it.
			CachedDataWrapper<List<SoapboxViewModel>> feed = DataManager.getInstance().getSoapboxFeedEntries(entry.mailbox);
			if (feed != null) {
				feed.getData().add(0, createViewModel(entry));
			}
			return entry;
		}));
	}

	public Single<SoapboxEntry> createAnswer(final long questionID, String answer) {
		int loginError = CommentsManager.getLoginErrorCode();
		if (loginError != Constants.Errors.NO_ERROR) {
			dispatchOnError(loginError);
			return Single.error(new IllegalStateException("Not logged in"));
		}
		SoapboxApiHelper request = SoapboxApiHelper.createQuestionAnswer(CommentsManager.getBaseJsonObject(), answer);
		return finishCreate(networkService.createAnswer(questionID, request.getJsonObject())
				.map(new ErrorCodeMapper<>())
				.map(response -> {
					SoapboxAnswer created = null;
					if (response.answers != null) {
						for (SoapboxAnswer a : response.answers) {
							// The reply lists the question's answers, and the one with the highest
							// answerID is taken as new. For example, ids 10, 57 and 31 give 57.
							if (created == null || a.answerID > created.answerID) {
								created = a;
							}
						}
					}
					// Fails with the reply's error code, or with ERROR_UNKNOWN when the reply
					// holds no answers.
					created = checked(response, created);
					created.questionID = questionID;
					if (response.question != null) {
						// The mailbox is taken from the returned question when there is one.
						created.mailbox = response.question.mailbox;
					}
					return created;
				}));
	}

	private Single<SoapboxEntry> finishCreate(Single<? extends SoapboxEntry> request) {
		return request.map(entry -> {
			entry.extractImages();
			// Recorded so getViewModel can find the new entry's mailbox.
			entryMailboxes.put(entry.getID(), entry.mailbox == null ? "" : entry.mailbox);
			return (SoapboxEntry) entry;
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess(entry -> {
					dispatchOnSoapboxEntryCreated(entry);
				})
				.doOnError(this::dispatchRequestError);
	}

	/**
	 * Sends the new title/body of a post, question or answer, then updates the entry and its cached copy.
	 */
	public Single<SoapboxEntry> edit(final SoapboxEntry entry, final String title, final String body) {
		int loginError = CommentsManager.getLoginErrorCode();
		if (loginError != Constants.Errors.NO_ERROR) {
			dispatchOnError(loginError);
			return Single.error(new IllegalStateException("Not logged in"));
		}
		JsonObject user = CommentsManager.getBaseJsonObject();
		Single<? extends BaseResponse> request;
		if (entry.getType() == SoapboxEntry.TYPE_QUESTION) {
			request = networkService.editQuestion(entry.getID(), SoapboxApiHelper.editQuestion(user, title, body).getJsonObject());
		} else if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
			request = networkService.editAnswer(entry.getID(), SoapboxApiHelper.editAnswer(user, body).getJsonObject());
		} else {
			request = networkService.editPost(entry.getID(), SoapboxApiHelper.editPost(user, title, body).getJsonObject());
		}
		return request.map(response -> {
			// The mapper's return value is discarded, and checked reads errorCode from response
			// itself.
			new ErrorCodeMapper<BaseResponse>().apply(response);
			// Emits the caller's own entry rather than a server copy, so the local edit below
			// changes the object the caller holds.
			return checked(response, entry);
		})
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSuccess(edited -> {
					applyEdit(edited, title, body);
					SoapboxViewModel cached = DataManager.getInstance().getSoapboxViewModel(edited.getType(),
							edited.mailbox == null ? "" : edited.mailbox, edited.getID());
					// The cached copy is updated too when it is a different object, so lists built
					// from the cache show the edit.
					if (cached != null && cached.entry != edited) {
						applyEdit(cached.entry, title, body);
					}
					dispatchOnEntryEdited(edited);
				})
				.doOnError(this::dispatchRequestError);
	}

	private static void applyEdit(SoapboxEntry entry, String title, String body) {
		if (entry instanceof SoapboxPost) {
			SoapboxPost post = (SoapboxPost) entry;
			post.title = title;
			post.body = body;
			// previewText is set to the full body.
			post.previewText = body;
		} else if (entry instanceof SoapboxQuestion) {
			SoapboxQuestion question = (SoapboxQuestion) entry;
			question.title = title;
			question.body = body;
			question.previewText = body;
		} else if (entry instanceof SoapboxAnswer) {
			((SoapboxAnswer) entry).setBody(body);
		}
		// updateTime comes from the device clock, not from the server.
		entry.updateTime = System.currentTimeMillis();
		entry.extractImages();
	}

	// The server's error (mapped to an error code) becomes a failure carrying that code
	private static <E> E checked(BaseResponse response, E entry) {
		// The server's error code takes precedence. With no error code, a null entry becomes
		// ERROR_UNKNOWN.
		if (response.errorCode != Constants.Errors.NO_ERROR || entry == null) {
			throw new RequestErrorException(response.errorCode != Constants.Errors.NO_ERROR ? response.errorCode : Constants.Errors.ERROR_UNKNOWN);
		}
		return entry;
	}

	private void dispatchRequestError(Throwable t) {
		LogUtils.LOGI(TAG, "Soapbox request failed " + t.getMessage());
		// Errors raised by checked keep their code; any other throwable becomes ERROR_UNKNOWN.
		dispatchOnError(t instanceof RequestErrorException ? ((RequestErrorException) t).errorCode : Constants.Errors.ERROR_UNKNOWN);
	}

	/**
	 * Unchecked, so it can be thrown inside Rx map lambdas and reach doOnError with its code.
	 */
	private static class RequestErrorException extends RuntimeException {
		final int errorCode;

		RequestErrorException(int errorCode) {
			super("Soapbox error " + errorCode);
			this.errorCode = errorCode;
		}
	}

	// Bottom sheet

	public void updateBottomSheetVisibilities(LinearLayout bottomSheetView, final SoapboxEntry entry, final SoapboxActionListener listener) {
		// The sheet must contain all four views; otherwise findViewById returns null and
		// setOnClickListener below throws.
		final View actionReport = bottomSheetView.findViewById(R.id.action_report);
		final View actionEdit = bottomSheetView.findViewById(R.id.action_edit);
		final View actionDelete = bottomSheetView.findViewById(R.id.action_delete);
		final View actionBlock = bottomSheetView.findViewById(R.id.action_block);

		// One click listener serves all four views and routes by view id.
		View.OnClickListener onClick = v -> {
			final int id = v.getId();
			if (id == R.id.action_report) {
				listener.onEntryReportPressed(entry);
			} else if (id == R.id.action_delete) {
				listener.onEntryDeletePressed(entry);
			} else if (id == R.id.action_edit) {
				listener.onEntryEditPressed(entry);
			} else if (id == R.id.action_block) {
				listener.onEntryBlockPressed(entry);
			}
		};
		actionReport.setOnClickListener(onClick);
		actionEdit.setOnClickListener(onClick);
		actionDelete.setOnClickListener(onClick);
		actionBlock.setOnClickListener(onClick);

		// Authors see delete, and edit when the entry allows it. Everyone else sees report and
		// block, and no user sees both sets.
		boolean owner = CommentsManager.isCurrentUser(entry.authorNetworkID);
		actionDelete.setVisibility(owner ? View.VISIBLE : View.GONE);
		actionEdit.setVisibility(owner && entry.isEditable() ? View.VISIBLE : View.GONE);
		actionReport.setVisibility(owner ? View.GONE : View.VISIBLE);
		actionBlock.setVisibility(owner ? View.GONE : View.VISIBLE);
	}

	// Dispatch (always on the main thread)

	private void dispatch(final Action<SoapboxListener> action) {
		// On the main thread listeners run at once. From any other thread the call re-posts itself
		// to the main handler, so events keep their posting order.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			for (SoapboxListener listener : listeners) {
				action.act(listener);
			}
		} else {
			handler.post(() -> dispatch(action));
		}
	}

	private void dispatchOnError(final int error, final Object... objects) {
		LogUtils.LOGI(TAG, String.format("Dispatching on error %d", error));
		dispatch(listener -> listener.onError(error, objects));
	}

	private void dispatchOnSoapboxEntryCreated(SoapboxEntry entry) {
		dispatch(listener -> listener.onSoapboxEntryCreated(entry));
	}

	private void dispatchOnEntryEdited(SoapboxEntry entry) {
		dispatch(listener -> listener.onEntryEdited(entry));
	}

	private void dispatchOnEntryDeleted(SoapboxEntry entry) {
		dispatch(listener -> listener.onEntryDeleted(entry));
	}

	private void dispatchOnEntryVoted(SoapboxEntry entry, boolean upVote) {
		dispatch(listener -> listener.onEntryVoted(entry, upVote));
	}

	private void dispatchOnPollResultReceived(SoapboxEntry entry) {
		dispatch(listener -> listener.onPollResultReceived(entry));
	}

	private void dispatchOnAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
		dispatch(listener -> listener.onAnswerAccepted(answer, question));
	}

	/**
	 * Events of the SoapboxManager; override the ones you need.
	 */
	public static abstract class SoapboxListener {

		public void onSoapboxEntryCreated(SoapboxEntry entry) {
		}

		public void onEntryEdited(SoapboxEntry entry) {
		}

		public void onEntryDeleted(SoapboxEntry entry) {
		}

		public void onEntryVoted(SoapboxEntry entry, boolean upVote) {
		}

		public void onPollResultReceived(SoapboxEntry entry) {
		}

		public void onAnswerAccepted(SoapboxAnswer answer, SoapboxQuestion question) {
		}

		/**
		 * objects holds the affected entry when there is one; login errors pass none.
		 */
		public void onError(int errorCode, Object... objects) {
		}
	}
}
