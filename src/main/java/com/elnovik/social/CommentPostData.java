/*
 * Carries the target and text of a comment to be posted: a type code, the target id, a cluster id,
 * an optional parent comment and the comment text. Instances come from the static factories or
 * from a Parcel. The article factories always set the type to Comment.TYPE_ARTICLE and fill
 * clusterId. The soapbox factories take the type from the caller or from the entry and leave
 * clusterId at 0. writeToParcel and the Parcel constructor must keep their fields in the same
 * order.
 */
package com.elnovik.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovik.features.soapbox.SoapboxEntry;
import com.elnovik.model.Comment;
import com.elnovik.model.RelatedItems;

public class CommentPostData implements Parcelable {

    /**
     * Private, so code outside the class has to use one of the static factories.
     */
    private CommentPostData() {

    }

    public int type;
    public long id;
    public long clusterId;
    public Comment parent;
    public String comment;

    public static CommentPostData createForArticle(String comment, long clusterId, long itemId) {
        return createForArticle(comment, null, clusterId, itemId);
    }

    public static CommentPostData createForArticle(long clusterId, long itemId) {
        // Passes an empty string as the text, not null, so comment is never null when this
        // overload is used.
        return createForArticle("", clusterId, itemId);
    }

    /**
     * Every article overload ends here, so the type of an article post is always
     * Comment.TYPE_ARTICLE.
     */
    public static CommentPostData createForArticle(String comment, Comment parent, long clusterId, long itemId) {
        CommentPostData data = new CommentPostData();
        data.type = Comment.TYPE_ARTICLE;
        data.comment = comment;
        data.clusterId = clusterId;
        data.id = itemId;
        data.parent = parent;
        return data;
    }

    public static CommentPostData createWithArticleIds(RelatedItems relatedItems) {
        // Reads relatedItems.clusters.clusterID, so this throws NullPointerException if
        // relatedItems or its clusters field is null.
        return createForArticle("", null, relatedItems.clusters.clusterID, relatedItems.itemID);
    }

    public static CommentPostData createWithSoapboxIds(SoapboxEntry entry) {
        return createForSoapbox("", null, entry.getCommentType(), entry.getID());
    }

    public static CommentPostData createForSoapbox(String comment, SoapboxEntry entry) {
        return createForSoapbox(comment, null, entry.getCommentType(), entry.getID());
    }

    public static CommentPostData createForSoapbox(SoapboxEntry entry) {
        return createForSoapbox("", entry);
    }

    /**
     * clusterId is never set here and stays 0. The type is taken as given; the entry-based
     * overloads pass entry.getCommentType().
     */
    public static CommentPostData createForSoapbox(String comment, Comment parent, int type, long id) {
        CommentPostData data = new CommentPostData();
        data.type = type;
        data.comment = comment;
        data.parent = parent;
        data.id = id;
        return data;
    }

    public String getStringType() {
        return getStringType(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order int type, long id, long clusterId, parent, comment must match the Parcel
        // constructor exactly, or the fields are read back shifted.
        dest.writeInt(this.type);
        dest.writeLong(this.id);
        dest.writeLong(this.clusterId);
        dest.writeParcelable(this.parent, flags);
        dest.writeString(this.comment);
    }

    protected CommentPostData(Parcel in) {
        this.type = in.readInt();
        this.id = in.readLong();
        this.clusterId = in.readLong();
        // Comment's class loader lets the Parcel find Comment's CREATOR. A null parent written by
        // writeParcelable is read back as null.
        this.parent = in.readParcelable(Comment.class.getClassLoader());
        this.comment = in.readString();
    }

    public static final Parcelable.Creator<CommentPostData> CREATOR = new Parcelable.Creator<CommentPostData>() {
        @Override
        public CommentPostData createFromParcel(Parcel source) {
            return new CommentPostData(source);
        }

        @Override
        public CommentPostData[] newArray(int size) {
            return new CommentPostData[size];
        }
    };

    /**
     * Maps the four soapbox type constants to lower-case names, so TYPE_SOAPBOX_POLL gives "poll".
     * Any other value gives an empty string.
     */
    public static String getStringType(int type) {
        if (type == Comment.TYPE_SOAPBOX_POST) {
            return "post";

        } else if (type == Comment.TYPE_SOAPBOX_POLL) {
            return "poll";

        } else if (type == Comment.TYPE_SOAPBOX_QUESTION) {
            return "question";

        } else if (type == Comment.TYPE_SOAPBOX_ANSWER) {
            return "answer";
        }
        return "";
    }

}
