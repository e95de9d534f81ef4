/*
 * Image reference carrying a URL, a size and a display type from ImageViewAspectRatioUtil, passed
 * between components as a Parcelable. The constructor sets only the URL and the type: no image for
 * an empty URL, otherwise large. setType later records width and height and derives the type from
 * the duration, the URL and the width. Equality compares URL and size but not type, and the hash
 * uses the URL alone, so equal photos always have equal hashes.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.elnovik.utilities.ImageViewAspectRatioUtil;

public class Photo implements Parcelable {
    // Images narrower than this are shown as small images
    private static final int MIN_LARGE_IMAGE_WIDTH = 250;

    private String url;
    private int width;
    private int height;
    private int type;

    /**
     * Width and height stay 0 until setType is called.
     */
    public Photo(String url) {
        this.url = url;
        this.type = TextUtils.isEmpty(url) ? ImageViewAspectRatioUtil.NO_IMAGE : ImageViewAspectRatioUtil.LARGE_IMAGE;
    }

    /**
     * Sets the size of the image and derives its type: a video when the duration is positive,
     * otherwise no/small/large image.
     */
    public void setType(int durationSeconds, int width, int height) {
        this.width = width;
        this.height = height;
        // A positive duration takes precedence: it marks a video even when the URL is empty.
        if (durationSeconds > 0) {
            type = ImageViewAspectRatioUtil.VIDEO;
        } else if (TextUtils.isEmpty(url)) {
            type = ImageViewAspectRatioUtil.NO_IMAGE;
        } else if (width > 0 && width < MIN_LARGE_IMAGE_WIDTH) {
            type = ImageViewAspectRatioUtil.SMALL_IMAGE;
        } else {
            type = ImageViewAspectRatioUtil.LARGE_IMAGE;
        }
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }

    public boolean hasImage() {
        // Both checks are needed; for example, a video with an empty URL reports no image.
        return !TextUtils.isEmpty(url) && type != ImageViewAspectRatioUtil.NO_IMAGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Photo)) return false;
        Photo other = (Photo) o;
        return width == other.width && height == other.height && TextUtils.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor below.
        dest.writeString(this.url);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.type);
    }

    protected Photo(Parcel in) {
        this.url = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.type = in.readInt();
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel source) {
            return new Photo(source);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
