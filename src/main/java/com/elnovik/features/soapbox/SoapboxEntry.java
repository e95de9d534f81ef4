/*
 * The abstract base of the soapbox entry types, holding the shared author, timing, vote, comment
 * and image fields. Subclasses supply identity and type through the abstract getters. They extend
 * copy and the Parcel methods by calling the base version first, so base fields lead in a parcel.
 * extractImages pulls image URLs from body text, and those URLs feed getMainPhoto and the body
 * transformer.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.model.Badge;
import com.elnovik.model.Comment;
import com.elnovik.model.Photo;
import com.elnovik.utilities.CommonUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public abstract class SoapboxEntry implements Parcelable {

	public static final String TIP_PREFIX = "[TIP]";
	/**
	 * Pattern.compile(...).pattern() returns the same source string, which is the escaped form of
	 * TIP_PREFIX for use in regex methods such as split or replaceAll.
	 */
	public static final String TIP_PREFIX_REGEX = Pattern.compile("\\[TIP]").pattern();

	public OpenGraphModel extras;
	public int commentsCount;
	public int commentatorsCount;
	public int upVotes;
	public int downVotes;
	public int totalVotes;
	public long postTime;
	public long updateTime;
	public String mailbox;
	public String authorNetworkID;
	public String authorNetwork;
	public String displayName;
	public Comment comment;
	public List<Badge> badges;
	public List<String> imagesUrl;

	public List<String> getImagesUrl() {
		return imagesUrl;
	}

	/**
	 * Maps an entry type to an int code: poll and answer share 2, and tip, video or any other type
	 * gives -1.
	 */
	public static int toCommentType(int type) {
		if (type == TYPE_POLL)
			return 2;
		if (type == TYPE_QUESTION)
			return 3;
		if (type == TYPE_ANSWER)
			return 2;
		if (type == TYPE_POST)
			return 1;
		return -1;
	}

	public static final int TYPE_POLL = 0;
	public static final int TYPE_POST = 1;
	public static final int TYPE_QUESTION = 2;
	public static final int TYPE_ANSWER = 4;
	public static final int TYPE_TIP = 6;
	public static final int TYPE_YOUTUBE_VIDEO = 5;

	public abstract String getTitle();

	public abstract int getCommentType();

	public String getBody() {
		return "";
	}

	public abstract String getNamedType();

	public abstract long getID();

	public abstract int getType();

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order here must match the Parcel constructor, and subclasses append their own fields
	 * after calling this.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.postTime);
		dest.writeLong(this.updateTime);
		dest.writeInt(this.totalVotes);
		dest.writeInt(this.upVotes);
		dest.writeInt(this.downVotes);
		dest.writeInt(this.commentsCount);
		dest.writeInt(this.commentatorsCount);
		dest.writeString(this.displayName);
		dest.writeString(this.authorNetwork);
		dest.writeString(this.authorNetworkID);
		dest.writeTypedList(badges);
		dest.writeString(this.mailbox);
		dest.writeParcelable(this.extras, flags);
		dest.writeStringList(this.imagesUrl);
	}

	public SoapboxEntry() {
	}

	/**
	 * Shares the source's badges list and extras by reference; totalVotes, commentatorsCount,
	 * comment and imagesUrl are not taken from the source.
	 */
	public void copy(SoapboxEntry entry) {
		this.authorNetwork = entry.authorNetwork;
		this.authorNetworkID = entry.authorNetworkID;
		this.badges = entry.badges;
		this.updateTime = entry.updateTime;
		this.upVotes = entry.upVotes;
		this.downVotes = entry.downVotes;
		this.commentsCount = entry.commentsCount;
		this.displayName = entry.displayName;
		this.postTime = entry.postTime;
		this.mailbox = entry.mailbox;
		this.extras = entry.extras;
	}

	public boolean isEditable() {
		return true;
	}

	protected SoapboxEntry(Parcel in) {
		this.postTime = in.readLong();
		this.updateTime = in.readLong();
		this.totalVotes = in.readInt();
		this.upVotes = in.readInt();
		this.downVotes = in.readInt();
		this.commentsCount = in.readInt();
		this.commentatorsCount = in.readInt();
		this.displayName = in.readString();
		this.authorNetwork = in.readString();
		this.authorNetworkID = in.readString();
		this.badges = in.createTypedArrayList(Badge.CREATOR);
		this.mailbox = in.readString();
		this.extras = in.readParcelable(OpenGraphModel.class.getClassLoader());
		this.imagesUrl = in.createStringArrayList();
	}

	/**
	 * An empty body leaves imagesUrl unchanged. When no images are found, imagesUrl becomes an
	 * immutable empty list; otherwise it becomes a new list copy.
	 */
	public final void extractImages(String body) {
		if (TextUtils.isEmpty(body)) return;
		List<String> images = CommonUtilities.extractAllImages(body);
		if (images == null || images.isEmpty()) {
			imagesUrl = Collections.emptyList();
		} else {
			imagesUrl = new ArrayList<>(images);
		}
	}

	/**
	 * Passes an empty string, so in this class the call returns without touching imagesUrl; post
	 * and question override it to supply their own text.
	 */
	public void extractImages() {
		extractImages("");
	}

	/**
	 * Prefers the first extracted image, then the link preview's image, and otherwise returns
	 * null.
	 */
	public Photo getMainPhoto() {
		if (getImagesUrl() != null && !getImagesUrl().isEmpty()) {
			String url = getImagesUrl().get(0);
			return new Photo(url);
		}
		if (extras != null && !TextUtils.isEmpty(extras.getImageUrl())) {
			return new Photo(extras.getImageUrl());
		}
		return null;
	}

	public boolean isPost() {
		return getType() == TYPE_POST;
	}

	public boolean isPoll() {
		return getType() == TYPE_POLL;
	}
}
