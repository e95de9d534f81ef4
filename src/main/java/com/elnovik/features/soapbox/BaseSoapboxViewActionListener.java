/*
 * Turns taps on soapbox rows into SoapboxManager calls, navigation and adapter updates. The
 * isItemView flag picks the screen type: on a single-entry screen a successful delete or report
 * finishes the activity and tapping the entry does nothing, while in a list those actions remove
 * the entry's rows. Rows are matched to an entry through a SoapboxViewModel whose item id equals
 * the entry id. The context must be a BaseActivity, because it supplies the managers and is cast
 * back for navigation.
 */
package com.elnovik.features.soapbox;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentManager;

import com.elnovik.BaseActivity;
import com.elnovik.di.ManagersProvider;
import com.elnovik.fragments.SoapboxBottomSheetFragment;
import com.elnovik.grow.AnalyticsManager;
import com.elnovik.grow.EventParameter;
import com.elnovik.model.Comment;
import com.elnovik.utilities.AppNavigator;
import com.elnovik.utilities.BaseErrorHandler;
import com.elnovik.utilities.Constants;
import com.elnovik.utilities.Predicate;
import com.elnovik.viewadapters.v2.BaseRecyclerViewAdapter;
import com.elnovik.viewadapters.v2.recyclermodels.RecyclerViewModel;

public class BaseSoapboxViewActionListener implements SoapboxActionListener {

	private final BaseRecyclerViewAdapter adapter;
	private final Context context;

	private final FragmentManager fragmentManager;
	private final SoapboxManager soapboxManager;
	private final ManagersProvider managersProvider;
	private final boolean isItemView;
	private final BaseErrorHandler errorHandler;

	public BaseSoapboxViewActionListener(BaseRecyclerViewAdapter adapter, BaseActivity context, FragmentManager fragmentManager, BaseErrorHandler errorHandler) {
		// Defaults to list mode, with isItemView false.
		this(adapter, context, fragmentManager, errorHandler, false);
	}

	public BaseSoapboxViewActionListener(BaseRecyclerViewAdapter adapter, BaseActivity context, FragmentManager fragmentManager, BaseErrorHandler errorHandler, boolean isItemView) {
		this.adapter = adapter;
		this.context = context;
		this.fragmentManager = fragmentManager;
		this.managersProvider = context.getManagerProvider();
		this.soapboxManager = managersProvider.getSoapboxManager();
		this.isItemView = isItemView;
		this.errorHandler = errorHandler;
	}

	@Override
	public void onSoapboxEntryPressed(SoapboxEntry entry) {
		if (! isItemView){
			AppNavigator.startDetailedSoapbox((BaseActivity)context, entry, false);
		}
	}

	@Override
	public void onPollOptionPressed(SoapboxPoll entry, String value) {
		soapboxManager.castPollVote(entry, value);
	}

	@Override
	public void onSoapboxEntryVotePressed(final SoapboxEntry entry, boolean upvote) {
		soapboxManager.vote(entry, upvote);

		// The vote is sent first, then only the row found by indexOfModel is redrawn, and only if
		// it exists.
		int entryIndex = adapter.indexOfModel(model -> model.getModel() instanceof SoapboxViewModel && ((SoapboxViewModel)model.getModel()).getItemId() == entry.getID());
		if (entryIndex > -1) {
			adapter.notifyItemChanged(entryIndex);
		}
	}

	@Override
	public void onSoapboxEntryActionExpand(SoapboxEntry entry) {
		SoapboxBottomSheetFragment.newInstance(entry).show(fragmentManager, SoapboxBottomSheetFragment.class.getCanonicalName());
	}

	@Override
	public void onEntryBlockPressed(SoapboxEntry entry) {
		// Unlike delete and report, blocking leaves the adapter unchanged here.
		soapboxManager.block(entry);
	}

	@Override
	public void onEntryDeletePressed(SoapboxEntry entry) {
		boolean result = soapboxManager.delete(entry);
		if(result){
		    // On the single-entry screen, context is cast to Activity and finished instead of
		    // editing the adapter.
		    if (isItemView){
				((Activity)context).finish();
            } else {
				removeEntry(entry);
            }
		}
	}

	@Override
	public void onEntryReportPressed(SoapboxEntry entry) {
		boolean result = soapboxManager.report(entry);
        if(result){
            if (isItemView){
				((Activity)context).finish();
			} else {
				removeEntry(entry);
			}
        }
	}

	@Override
	public void onQuestionCustomActionPressed(SoapboxEntry entry) {
		// An answer is accepted only when the current user owns its question, and a question opens
		// the answer composer with -1 as the second argument.
		if (entry.getType() == SoapboxEntry.TYPE_ANSWER) {
			SoapboxAnswer answer = (SoapboxAnswer) entry;
			if (soapboxManager.isQuestionOwner(answer.mailbox, answer.questionID)) {
				soapboxManager.acceptAnswer(answer, answer.questionID);
			}
		} else if (entry.getType() == SoapboxEntry.TYPE_QUESTION) {
			AppNavigator.startAnswerComposeActivity((BaseActivity)context, entry.getID(), -1);
		}
	}

	private void removeEntry(final SoapboxEntry entry){
		// Removes every row whose view model item id equals the entry id.
		adapter.removeEntries(model -> model.getModel() instanceof SoapboxViewModel && ((SoapboxViewModel)model.getModel()).getItemId() == entry.getID());
	}

	@Override
	public void onCommentsPressed(SoapboxEntry entry) {
		// In list mode, questions and answers do nothing, and other types open the detailed view
		// with the flag set to true, where a plain entry tap passes false.
		if (! isItemView) {
			// questions and answers don't open the detailed view from here
			if (entry.getType() != SoapboxEntry.TYPE_QUESTION && entry.getType() != SoapboxEntry.TYPE_ANSWER){
				AppNavigator.startDetailedSoapbox((BaseActivity)context, entry, true);
			}
		} else {
			// On the single-entry screen, a question opens its comments with its own id and -1, an
			// answer with its answerID and questionID, and other types do nothing.
			if (entry.getType() == SoapboxEntry.TYPE_QUESTION){
				AppNavigator.startCommentsActivity((BaseActivity)context, entry.getID(), -1, Comment.TYPE_SOAPBOX_QUESTION);
			} else if (entry.getType() == SoapboxEntry.TYPE_ANSWER){
				SoapboxAnswer answer = (SoapboxAnswer)entry;
				AppNavigator.startCommentsActivity((BaseActivity)context, answer.answerID, answer.questionID, Comment.TYPE_SOAPBOX_ANSWER);
			}
		}
	}

	@Override
	public void onEntryEditPressed(SoapboxEntry entry) {
		// Opens the composer limited to the entry's own mailbox, passed as a one-element array.
		AppNavigator.startSoapboxCompose((BaseActivity)context, entry, new String[] { entry.mailbox });
	}

	@Override
	public void onBestAnswerPressed(SoapboxAnswer answer, long questionID) {
		// Unlike onQuestionCustomActionPressed, this accepts the answer without checking question
		// ownership.
		soapboxManager.acceptAnswer(answer, questionID);
	}

	@Override
	public void onAutoAnswerStateChanged(final SoapboxAnswer entry, boolean choosenYes) {
		soapboxManager.onAutoAnswerEngaged(entry, choosenYes);
		// The decision is logged as "Accepted" or "Rejected" together with the entry's mailbox.
		AnalyticsManager.log("User interacted with bot answer", EventParameter.from("mailbox", entry.mailbox), EventParameter.from("decision", choosenYes ? "Accepted" : "Rejected"));
		
		Predicate<RecyclerViewModel> predicate = model -> model.getItemType() == Constants.ViewTypes.SOAPBOX_AUTO_ANSWER;
		// On rejection every row of the auto-answer view type is removed, and on acceptance the
		// rows stay.
		if (! choosenYes){
			adapter.removeEntries(predicate);
		}
	}
}
