/*
 * Keeps a SoapboxAdapter in step with SoapboxManager events: new entries go in at the top, deleted
 * ones are removed, and edits, votes, poll results and accepted answers rebind the matching row.
 * Events can be limited to one mailbox, and a null or empty mailbox lets all through. The
 * constructor takes the manager, model factory and error handler from the fragment, which must
 * also implement SoapboxActionListenerProvider. For each created entry that isn't an answer, it
 * waits five seconds, takes the first view model the manager emits and rebinds that row, with the
 * subscription held in the fragment's disposables.
 */
package com.elnovik.features.soapbox;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.elnovik.BaseActivity;
import com.elnovik.fragments.BaseFragment;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.ImageLoader;
import com.elnovik.utilities.LogUtils;
import com.elnovik.viewadapters.v2.SoapboxAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.BaseSoapboxListModel;
import com.elnovik.viewadapters.v2.recyclermodels.ListModelFactory;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableSingleObserver;

import java.util.concurrent.TimeUnit;

/**
 * Base class to handle the SoapboxManager listener events.
 * The main job of this class is to update the members of the passed adapter based on the callback events
 *
 */
public class BaseSoapboxAdapterListener extends SoapboxManager.SoapboxListener {

	private final SoapboxAdapter soapboxAdapter;
	private final BaseFragment baseFragment;
	private final SoapboxManager soapboxManager;
	private final ListModelFactory listModelFactory;
	private final RecyclerView recyclerView;
	private final SoapboxActionListener soapboxActionListener;
	private final BaseErrorHandler errorHandler;

	// This is used to filter only those changes for entries from the given mailbox
	// This can be null, in which case entries from all mailboxes will be added
	@Nullable
	private String mailbox;

	/**
	 *
	 * @param mailbox Filter the callbacks for only the given mailbox, or for all mailboxes when null or empty
	 * @param baseFragment Pass the instance of the fragment which is controlling the given adapter
	 */
	public BaseSoapboxAdapterListener(
			@Nullable String mailbox,
			SoapboxAdapter soapboxAdapter,
			BaseFragment baseFragment,
			RecyclerView recyclerView) {

		this.mailbox = mailbox;

		this.soapboxAdapter = soapboxAdapter;
		this.baseFragment = baseFragment;
		this.soapboxManager = baseFragment.getManagersProvider().getSoapboxManager();
		this.recyclerView = recyclerView;
		// The fragment's activity must be a BaseActivity, or this cast throws.
		this.listModelFactory = new ListModelFactory((BaseActivity) baseFragment.getActivity(), new ImageLoader(baseFragment.getActivity()));
		this.errorHandler = new BaseErrorHandler(baseFragment.getActivity(), recyclerView);

		//Link SoapboxModel actions to SoapboxAdapterFragment event callbacks
		this.soapboxActionListener = ((SoapboxActionListenerProvider)baseFragment).providerSoapboxListener();
	}

	@Override
	public void onSoapboxEntryCreated(SoapboxEntry createdEntry) {
		if (TextUtils.isEmpty(mailbox) || mailbox.equals(createdEntry.mailbox)) {
			// An answer gets no row of its own here; the row of its question is rebound instead.
			if (createdEntry.getType() == SoapboxEntry.TYPE_ANSWER) {
				SoapboxAnswer answer = (SoapboxAnswer) createdEntry;
				rebind(answer.mailbox, answer.questionID);
			} else {
				SoapboxViewModel createdViewModel = soapboxManager.createViewModel(createdEntry);
				// An entry that already has a row is redrawn with payload 1 rather than added
				// twice; a new one goes in at position 0 and the list scrolls there so it is
				// visible.
				final int entryIndex = soapboxAdapter.indexOfID(createdViewModel.entry.getID());
				if (entryIndex == -1) {
					soapboxAdapter.addModel(listModelFactory.createSoapbox(createdViewModel, soapboxActionListener), 0);
					recyclerView.scrollToPosition(0);
				} else {
					soapboxAdapter.notifyItemChanged(entryIndex, Integer.valueOf(1));
				}
			}
		}

		// This runs outside the mailbox check, so it fires for entries from any mailbox; rebind
		// then skips entries that have no row.
		if (createdEntry.getType() != SoapboxEntry.TYPE_ANSWER) {
			final Observable<SoapboxViewModel> viewModelObservable = soapboxManager.getViewModel(SoapboxViewModel.class, createdEntry.getType(), createdEntry.getID(), -1, true);
			baseFragment.getDisposables().add(
					Single.just("")
							.delay(5L, TimeUnit.SECONDS)
							.flatMap(s -> viewModelObservable.firstOrError())
							.observeOn(AndroidSchedulers.mainThread())
							.subscribeWith(new DisposableSingleObserver<SoapboxViewModel>() {
								@Override
								public void onSuccess(SoapboxViewModel soapboxViewModel) {
									rebind(soapboxViewModel.entry);
								}

								@Override
								public void onError(Throwable throwable) {
									// Failures are only logged, and the row keeps its earlier
									// binding.
									LogUtils.LOGIP(SoapboxManager.TAG, "Error fetching view model for updating open graph");
								}
							})
			);
		}
	}

	@Override
	public void onAnswerAccepted(SoapboxAnswer bestAnswer, SoapboxQuestion question) {
		super.onAnswerAccepted(bestAnswer, question);
		if (soapboxAdapter.indexOfID(question.getID()) != -1) {
			rebind(question);
		}
	}

	@Override
	public void onEntryDeleted(SoapboxEntry entry) {
		super.onEntryDeleted(entry);
		if (TextUtils.isEmpty(mailbox) || mailbox.equals(entry.mailbox)) {
			int index = soapboxAdapter.indexOfID(entry.getID());
			if (index != -1) {
				// Removes the model object found at that index.
				soapboxAdapter.removeModel(soapboxAdapter.getModelAt(index));
			}
		}
	}

	@Override
	public void onEntryEdited(SoapboxEntry entry) {
		super.onEntryEdited(entry);
		rebind(entry);
	}

	@Override
	public void onEntryVoted(SoapboxEntry model, boolean upVote) {
		super.onEntryVoted(model, upVote);
		rebind(model);
	}

	@Override
	public void onPollResultReceived(SoapboxEntry entry) {
		super.onPollResultReceived(entry);
		rebind(entry);
	}

	public void rebind(SoapboxEntry entry) {
		rebind(entry.mailbox, entry.getID());
	}

	/**
	 * Rows are found by entry id, and only BaseSoapboxListModel rows are refreshed; doRebind runs
	 * before notifyItemChanged so the redraw uses the refreshed model.
	 */
	public void rebind(String mailbox, long entryID) {
		if (TextUtils.isEmpty(mailbox) || mailbox.equals(mailbox)) {
			int entryIndex = soapboxAdapter.indexOfID(entryID);
			if (entryIndex != -1) {
				RecyclerViewModel model = soapboxAdapter.getModelAt(entryIndex);
				if (model != null && model instanceof BaseSoapboxListModel) {
					((BaseSoapboxListModel)model).doRebind();
					soapboxAdapter.notifyItemChanged(entryIndex);
				}
			}
		}
	}

	@Override
	public void onError(int errorCode, Object... objects) {
		// The user sees the error only while the fragment is resumed and visible, but the row of a
		// SoapboxEntry passed as the first extra object is redrawn either way.
		if (baseFragment.isResumed() && baseFragment.getUserVisibleHint()) {
			errorHandler.onError(errorCode, objects);
		}
		if (objects != null && objects.length > 0) {
			if (objects[0] instanceof SoapboxEntry) {
				SoapboxEntry entry = (SoapboxEntry) objects[0];
				int index = soapboxAdapter.indexOfID(entry.getID());
				if (index != -1) {
					soapboxAdapter.notifyItemChanged(index);
				}
			}
		}
	}

	/**
	 * The new filter applies only to later events; rows already in the adapter are not filtered
	 * again.
	 */
	public void setMailbox(String mailbox) {
		this.mailbox = mailbox;
	}
}
