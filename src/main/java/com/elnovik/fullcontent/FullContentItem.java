package com.elnovik.fullcontent;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One block of an article's full content: a text paragraph (HTML), an image, a video, or the place of an ad.
 */
public class FullContentItem implements Parcelable {

    /**
     * Values are stored in type and written to the Parcel as is. FullContentToViewModelTransformer
     * makes rows only for 0, 2 and 3, so a new type gets no row until it is mapped there.
     */
    public static final int TYPE_TEXT = 0;
    /**
     * The place the article's HTML gives an ad: FullContentAdConsumer puts a native ad there, it has no row of its own.
     */
    public static final int TYPE_AD = 1;
    public static final int TYPE_IMAGE = 2;
    public static final int TYPE_VIDEO = 3;

    /**
     * TYPE_TEXT, TYPE_AD, TYPE_IMAGE or TYPE_VIDEO.
     */
    private int type;
    /**
     * The paragraph HTML for a text block, the source url for an image or a video, empty for an ad.
     */
    private String content;
    /**
     * Image dimensions when the HTML gives them, -1 otherwise.
     */
    private int width;
    private int height;

    public FullContentItem(int type, String content, int width, int height) {
        this.type = type;
        this.content = content;
        this.width = width;
        this.height = height;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same field order as FullContentItem(Parcel) reads. Changing one without the other shifts
        // every later value.
        dest.writeInt(this.type);
        dest.writeString(this.content);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
    }

    /**
     * Reads in writeToParcel's order: type, content, width, height.
     */
    protected FullContentItem(Parcel in) {
        this.type = in.readInt();
        this.content = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
    }

    public static final Parcelable.Creator<FullContentItem> CREATOR = new Parcelable.Creator<FullContentItem>() {
        @Override
        public FullContentItem createFromParcel(Parcel source) {
            return new FullContentItem(source);
        }

        @Override
        public FullContentItem[] newArray(int size) {
            return new FullContentItem[size];
        }
    };
}
