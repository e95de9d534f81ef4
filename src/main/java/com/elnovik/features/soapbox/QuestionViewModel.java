/*
 * Keeps a question's loaded answers next to its entry, and keeps the entry's answer count and
 * accepted answer in step when answers are added or one is accepted.
 */
package com.elnovik.features.soapbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class QuestionViewModel extends SoapboxViewModel<SoapboxQuestion> {

	public List<SoapboxAnswer> answers;

	public QuestionViewModel(SoapboxQuestion entry) {
		super(entry);
	}

	public boolean removeAnswer(long answerID) {
		if (answers != null && !answers.isEmpty()) {
			Iterator<SoapboxAnswer> it = answers.iterator();
			while (it.hasNext()) {
				final SoapboxAnswer answer = it.next();
				if (answer.answerID == answerID) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}

	public void addAnswer(SoapboxAnswer answer) {
		if (answers == null) {
			answers = new ArrayList<>();
		}
		// contains uses SoapboxAnswer.equals, which compares answerID, so an answer whose ID is
		// already present is neither added nor counted again.
		if (!answers.contains(answer)) {
			entry.answers++;
			answers.add(answer);
		}
	}

	public void setAcceptedAnswer(SoapboxAnswer answer) {
		if (answers != null) {
			for (SoapboxAnswer a : answers) {
				if (a.answerID != answer.answerID) {
					a.isAccepted = false;
				} else {
					a.isAccepted = true;
				}
			}
			// The count is reset to the list size here, and the passed answer is flagged as
			// accepted even when it is not in the list.
			entry.answers = answers.size();
		}
		entry.acceptedAnswer = answer;
		entry.acceptedAnswer.isAccepted = true;
		entry.acceptedAnswer.isVisible = true;
	}

	public SoapboxAnswer getAnswer(long id) {
		if (answers != null) {
			for (SoapboxAnswer a : answers) {
				if (a.getID() == id) {
					return a;
				}
			}
		}
		return null;
	}
}
