/*
 * Implemented by hosts of soapbox rows. SoapboxManager.updateBottomSheetVisibilities routes the
 * bottom sheet's report, delete, edit and block taps to four of these methods. Poll option taps
 * carry the option value, and onBestAnswerPressed carries the question id.
 */
package com.elnovik.features.soapbox;

/**
 * UI callbacks of a soapbox (community) entry row.
 */
public interface SoapboxActionListener {

	void onSoapboxEntryPressed(SoapboxEntry entry);

	void onPollOptionPressed(SoapboxPoll entry, String value);

	void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean upvote);

	void onSoapboxEntryActionExpand(SoapboxEntry entry);

	void onEntryBlockPressed(SoapboxEntry entry);

	void onEntryDeletePressed(SoapboxEntry entry);

	void onEntryReportPressed(SoapboxEntry entry);

	void onQuestionCustomActionPressed(SoapboxEntry entry);

	void onCommentsPressed(SoapboxEntry entry);

	void onEntryEditPressed(SoapboxEntry entry);

	void onBestAnswerPressed(SoapboxAnswer answer, long questionID);

	void onAutoAnswerStateChanged(SoapboxAnswer entry, boolean choosenYes);
}
