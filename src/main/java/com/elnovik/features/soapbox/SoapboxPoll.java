/*
 * A poll entry carrying a title, an option list, an expiration value and vote results. copy and
 * setFromResult both leave pollResult non-null, so its votes can be assigned afterwards. Poll
 * fields are written and read after the base entry's fields, in matching order.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.features.soapbox.api.PollResultResponse;
import com.elnovik.model.Comment;

import java.util.ArrayList;

public class SoapboxPoll extends SoapboxEntry {
	/**
	 * -1 means no expiration data is present, and both hasExpirationData and isPollExpired test
	 * for it.
	 */
	public long expirationDate = -1;
	public PollResult pollResult;
	public long pollID;
	public String title;
	public ArrayList<String> options;

	public boolean hasExpirationData() {
		return expirationDate != -1;
	}

	/**
	 * Any value at or below zero other than -1 counts as expired: 0 or -5 are expired, while 100
	 * is not.
	 */
	public boolean isPollExpired() {
		return expirationDate <= 0 && expirationDate != -1;
	}

	public boolean hasPollResults() {
		return pollResult != null && pollResult.isValid();
	}

	@Override
	public long getID() {
		return pollID;
	}

	@Override
	public int getType() {
		return TYPE_POLL;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getCommentType() {
		return Comment.TYPE_SOAPBOX_POLL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getNamedType() {
		return "Poll";
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.expirationDate);
		dest.writeParcelable(this.pollResult, flags);
		dest.writeLong(this.pollID);
		dest.writeString(this.title);
		dest.writeStringList(this.options);
	}

	public SoapboxPoll() {
	}

	@Override public void copy(SoapboxEntry entry) {
		super.copy(entry);
		SoapboxPoll poll = (SoapboxPoll) entry;
		this.expirationDate = poll.expirationDate;
		this.options = poll.options;
		this.title = poll.title;
		this.pollID = poll.pollID;
		this.pollResult = poll.pollResult;
		// totalVotes is copied here because the base copy leaves it out.
		this.totalVotes = poll.totalVotes;
		if (pollResult == null) {
			pollResult = new PollResult();
		}
	}

	public void setFromResult(PollResultResponse result) {
		// Calls the base copy rather than this class's override, so pollID, title, expiration and
		// the existing pollResult object stay as they are; only votes and options come from the
		// response.
		super.copy(result.poll);
		if (pollResult == null) {
			pollResult = new PollResult();
		}
		pollResult.votes = result.votes;
		options = result.poll.options;
	}

	protected SoapboxPoll(Parcel in) {
		super(in);
		this.expirationDate = in.readLong();
		this.pollResult = in.readParcelable(PollResult.class.getClassLoader());
		this.pollID = in.readLong();
		this.title = in.readString();
		this.options = in.createStringArrayList();
	}

	public static final Parcelable.Creator<SoapboxPoll> CREATOR = new Parcelable.Creator<SoapboxPoll>() {
		@Override
		public SoapboxPoll createFromParcel(Parcel source) {
			return new SoapboxPoll(source);
		}

		@Override
		public SoapboxPoll[] newArray(int size) {
			return new SoapboxPoll[size];
		}
	};
}
