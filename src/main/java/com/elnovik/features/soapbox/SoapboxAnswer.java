/*
 * An answer entry tied to its question by questionID, and identified and compared by answerID. The
 * body is trimmed at most once. setBody trims it eagerly, while getBody trims a body read from a
 * Parcel lazily, guided by the trimmed flag. Answer fields are parcelled after the base entry's
 * fields, in the same order the Parcel constructor reads them.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;

import com.elnovik.model.Comment;

public class SoapboxAnswer extends SoapboxEntry {

	public long questionID;
	public boolean isAccepted;
	public long answerID;
	public boolean isVisible;
	private String body;

	@Override
	public String getTitle() {
		return "";
	}

	/**
	 * True once body has been trimmed, so getBody trims only on its first call.
	 */
	private boolean trimmed;

	@Override
	public String getBody() {
		if (body == null) return "";
		if (!trimmed) {
			trimmed = true;
			body = body.trim();
		}
		return body;
	}

	@Override
	public long getID() {
		return answerID;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.answerID);
		dest.writeLong(this.questionID);
		dest.writeByte(this.isAccepted ? (byte) 1 : (byte) 0);
		dest.writeByte(this.isVisible ? (byte) 1 : (byte) 0);
		dest.writeString(this.body);
	}

	public SoapboxAnswer() {
	}

	@Override
	public void copy(SoapboxEntry entry) {
		super.copy(entry);
		if (entry instanceof SoapboxAnswer) {
			SoapboxAnswer answer = (SoapboxAnswer) entry;
			// getBody on the source returns its trimmed body, or an empty string when it has none.
			setBody(answer.getBody());
			this.answerID = answer.answerID;
			this.extras = answer.extras;
			this.questionID = answer.questionID;
			this.isAccepted = answer.isAccepted;
		}
	}

	public void setBody(String body) {
		trimmed = true;
		this.body = body.trim();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SoapboxAnswer answer = (SoapboxAnswer) o;

		return answerID == answer.answerID;

	}

	@Override
	public int hashCode() {
		// Folds the upper 32 bits of answerID into the lower ones, which keeps the hash consistent
		// with equals; for example, answerID 5 hashes to 5.
		return (int) (answerID ^ (answerID >>> 32));
	}

	@Override
	public int getCommentType() {
		return Comment.TYPE_SOAPBOX_ANSWER;
	}

	@Override
	public String getNamedType() {
		return "Answer";
	}

	/**
	 * Leaves trimmed false, so the body read here is trimmed on the first getBody call.
	 */
	protected SoapboxAnswer(Parcel in) {
		super(in);
		this.answerID = in.readLong();
		this.questionID = in.readLong();
		this.isAccepted = in.readByte() != 0;
		this.isVisible = in.readByte() != 0;
		this.body = in.readString();
	}

	@Override
	public int getType() {
		return TYPE_ANSWER;
	}

	public static final Creator<SoapboxAnswer> CREATOR = new Creator<SoapboxAnswer>() {
		@Override
		public SoapboxAnswer createFromParcel(Parcel source) {
			return new SoapboxAnswer(source);
		}

		@Override
		public SoapboxAnswer[] newArray(int size) {
			return new SoapboxAnswer[size];
		}
	};
}
