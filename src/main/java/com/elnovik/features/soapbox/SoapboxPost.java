/*
 * A post entry with a title, a full body and preview text, where the body is preferred whenever it
 * is non-empty. Image extraction, copying and getPreviewText all fall back to previewText only
 * when the body is empty.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.model.Comment;

public class SoapboxPost extends SoapboxEntry {
	public long postID;

	public String previewText;

	public String body;
	public String title;

	@Override
	public long getID() {
		return postID;
	}

	@Override
	public int getType() {
		return TYPE_POST;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public int getCommentType() {
		return Comment.TYPE_SOAPBOX_POST;
	}

	@Override
	public String getNamedType() {
		return "Post";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(this.postID);
		dest.writeString(this.body);
		dest.writeString(this.previewText);
		dest.writeString(this.title);
	}

	public SoapboxPost() {
	}

	@Override public void extractImages() {
		if (!TextUtils.isEmpty(body))
			extractImages(body);
		else
			extractImages(previewText);
	}

	@Override public void copy(SoapboxEntry entry) {
		super.copy(entry);
		// For a post, getID and getBody return the source's postID and body, and the casts below
		// require the source to be a post.
		postID = entry.getID();
		title = ((SoapboxPost)entry).title;
		body = entry.getBody();
		// The preview comes from the source body when this body is non-empty, otherwise from the
		// source preview; for example, body "abc" makes previewText "abc".
		if (!TextUtils.isEmpty(body))
			previewText = ((SoapboxPost)entry).body;
		else
			previewText = ((SoapboxPost)entry).previewText;
	}

	@Override
	public String getBody() {
		return body;
	}

	public String getPreviewText() {
		if (!TextUtils.isEmpty(body))
			return body;
		return previewText;
	}

	/**
	 * Reads in the order writeToParcel writes: the base fields, then postID, body, previewText and
	 * title.
	 */
	protected SoapboxPost(Parcel in) {
		super(in);
		this.postID = in.readLong();
		this.body = in.readString();
		this.previewText = in.readString();
		this.title = in.readString();
	}

	public static final Parcelable.Creator<SoapboxPost> CREATOR = new Parcelable.Creator<SoapboxPost>() {
		@Override
		public SoapboxPost createFromParcel(Parcel source) {
			return new SoapboxPost(source);
		}

		@Override
		public SoapboxPost[] newArray(int size) {
			return new SoapboxPost[size];
		}
	};
}
