/*
 * A question entry for the soapbox feed that reports its ID, title, body and comment type through
 * SoapboxEntry's accessors. It also selects which text images are taken from, copies its fields
 * from another entry and writes itself to an Android Parcel so it can be rebuilt from one.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.model.Comment;

public class SoapboxQuestion extends SoapboxEntry {

	public SoapboxAnswer acceptedAnswer;
	public long questionID;
	public String previewText;

	public String title;
	public long answers;
	public String body;

	@Override
	public long getID() {
		return questionID;
	}

	@Override
	public int getType() {
		return TYPE_QUESTION;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getCommentType() {
		return Comment.TYPE_SOAPBOX_QUESTION;
	}

	@Override
	public String getNamedType() {
		return "Question";
	}

	/**
	 * Uses the full body when it is non-empty; a null or empty body falls back to the shorter
	 * preview text.
	 */
	@Override public void extractImages() {
		if (!TextUtils.isEmpty(body))
			extractImages(body);
		else
			extractImages(previewText);
	}

	/**
	 * Question fields are copied only when the source is also a question; acceptedAnswer is shared
	 * by reference, not duplicated.
	 */
	@Override public void copy(SoapboxEntry entry) {
		super.copy(entry);
		if (entry instanceof SoapboxQuestion) {
			SoapboxQuestion question = (SoapboxQuestion) entry;
			this.questionID = question.questionID;
			this.title = question.title;
			this.body = question.body;
			this.acceptedAnswer = question.acceptedAnswer;
			this.previewText = question.previewText;
			this.answers = question.answers;
		}
	}

	@Override
	public String getBody() {
		return body;
	}

	public SoapboxQuestion() {
	}

	/**
	 * Field order here must match the read order in the Parcel constructor exactly, after the
	 * superclass's own fields.
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.questionID);
		dest.writeString(this.title);
		dest.writeString(this.body);
		dest.writeLong(this.answers);
		dest.writeString(this.previewText);
		dest.writeParcelable(this.acceptedAnswer, flags);
	}

	protected SoapboxQuestion(Parcel in) {
		super(in);
		this.questionID = in.readLong();
		this.title = in.readString();
		this.body = in.readString();
		this.answers = in.readLong();
		this.previewText = in.readString();
		// A null accepted answer round-trips as null.
		this.acceptedAnswer = in.readParcelable(SoapboxAnswer.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SoapboxQuestion> CREATOR = new Parcelable.Creator<SoapboxQuestion>() {
		@Override
		public SoapboxQuestion createFromParcel(Parcel source) {
			return new SoapboxQuestion(source);
		}

		@Override
		public SoapboxQuestion[] newArray(int size) {
			return new SoapboxQuestion[size];
		}
	};
}
