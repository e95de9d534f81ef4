package com.elnovik.features.soapbox;

import android.content.Context;

import com.elnovik.model.SoapboxComments;
import com.elnovik.social.CommentsManager;

/**
 * Wraps one soapbox entry for the lists and the in-memory cache (DataManager).
 */
public class SoapboxViewModel<T extends SoapboxEntry> {

	public T entry;

	// set for answers: the view model of the question they belong to
	public QuestionViewModel parentModel;

	public SoapboxViewModel(T entry) {
		this.entry = entry;
	}

	/**
	 * Questions get a QuestionViewModel, the type that answers' parentModel expects; every other
	 * entry gets a plain wrapper.
	 */
	@SuppressWarnings("unchecked")
	public static <X extends SoapboxEntry> SoapboxViewModel<X> create(SoapboxEntry entry) {
		if (entry instanceof SoapboxQuestion) {
			return (SoapboxViewModel<X>) new QuestionViewModel((SoapboxQuestion) entry);
		}
		// X is chosen by the caller and is not checked here, so a wrong X fails later, where the
		// entry is used.
		return new SoapboxViewModel<>((X) entry);
	}

	public long getItemId() {
		return entry.getID();
	}

	public int getCommentsCount(Context context) {
		// Comments already loaded in CommentsManager take precedence over the count delivered with
		// the entry.
		SoapboxComments comments = CommentsManager.getInstance(context).getSoapboxComments(getItemId());
		if (comments != null) {
			return comments.getFilteredSize();
		}
		return entry.commentsCount;
	}
}
