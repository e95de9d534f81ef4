/*
 * Holds Open Graph page metadata that Gson fills from the og:* and video:* keys, and can be sent
 * through a Parcel. The Parcel carries the six og string fields, and the write order in
 * writeToParcel must match the read order in the Parcel constructor, or values land in the wrong
 * fields. The helpers improve YouTube thumbnail URLs and decide whether the data is usable.
 */
package com.elnovik.features.soapbox;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class OpenGraphModel implements Parcelable {

	@SerializedName("og:title")
	public String title;
	@SerializedName("og:type")
	public String type;
	@SerializedName("og:image")
	public String image;
	@SerializedName("og:url")
	public String url;
	@SerializedName("og:description")
	public String description;
	@SerializedName("og:site_name")
	public String siteName;
	@SerializedName("video:duration")
	public long videoDuration;
	@SerializedName("video:author")
	public String videoAuthor;

	private static final String SITE_NAME_YOUTUBE = "YouTube";

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.title);
		dest.writeString(this.type);
		dest.writeString(this.image);
		dest.writeString(this.url);
		dest.writeString(this.description);
		dest.writeString(this.siteName);
	}

	public OpenGraphModel() {
	}

	protected OpenGraphModel(Parcel in) {
		this.title = in.readString();
		this.type = in.readString();
		this.image = in.readString();
		this.url = in.readString();
		this.description = in.readString();
		this.siteName = in.readString();
	}

	public static final Parcelable.Creator<OpenGraphModel> CREATOR = new Parcelable.Creator<OpenGraphModel>() {
		@Override
		public OpenGraphModel createFromParcel(Parcel source) {
			return new OpenGraphModel(source);
		}

		@Override
		public OpenGraphModel[] newArray(int size) {
			return new OpenGraphModel[size];
		}
	};

	/**
	 * For an i.ytimg.com thumbnail ending in /default.jpg, it returns the hqdefault.jpg form; for
	 * example .../vi/abc/default.jpg becomes .../vi/abc/hqdefault.jpg. A null image makes contains
	 * throw, the catch swallows that, and null is returned.
	 */
	public String getImageUrl() {
		try {
			String url = this.image;
			if (url.contains("i.ytimg.com") && url.endsWith("/default.jpg")) {
				return url.replace("/default.jpg", "/hqdefault.jpg");
			}
		} catch (Exception exception) {  }
		return this.image;
	}

	/**
	 * Usable only when both title and url are non-null and non-empty.
	 */
	public boolean isValid() {
		return ! TextUtils.isEmpty(title) && ! TextUtils.isEmpty(url);
	}

	public boolean isYouTube(){
		// Case-insensitive match on the site name, so a null siteName gives false.
		return SITE_NAME_YOUTUBE.equalsIgnoreCase(siteName);
	}
}
