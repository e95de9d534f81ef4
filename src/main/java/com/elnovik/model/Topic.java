/*
 * ORMLite row for a topic that can also be passed between Android components as a Parcelable.
 * Identity ignores the id, locale and followed flag: two topics are equal when their type and name
 * match. Hashing uses only the name, so equal topics always share a hash. The parcel is written
 * and read field by field in one fixed order.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Topic")
public class Topic implements Parcelable {

    /**
     * Boxed so it can stay null until the row is inserted; writeValue carries that null through a
     * parcel.
     */
    @DatabaseField(generatedId = true)
    private Integer id;

    @DatabaseField
    private String topicName;

    // -1 default, 0 favorite, 1 blocked
    @DatabaseField
    private int topicType = -1;

    @DatabaseField
    private String locale;

    @DatabaseField
    private boolean followed;

    public Topic() {
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getTopicType() {
        return topicType;
    }

    public void setTopicType(int topicType) {
        this.topicType = topicType;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public boolean isFollowed() {
        return followed;
    }

    public void setFollowed(boolean followed) {
        this.followed = followed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Topic)) return false;
        Topic other = (Topic) o;
        // TextUtils.equals treats two null names as equal. The same name with different types, say
        // 0 and 1, is not equal.
        return topicType == other.topicType && TextUtils.equals(topicName, other.topicName);
    }

    @Override
    public int hashCode() {
        return topicName != null ? topicName.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.topicName);
        dest.writeInt(this.topicType);
        dest.writeString(this.locale);
        dest.writeByte(this.followed ? (byte) 1 : (byte) 0);
    }

    protected Topic(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them, so a change to one side
        // must be mirrored in the other.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.topicName = in.readString();
        this.topicType = in.readInt();
        this.locale = in.readString();
        this.followed = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel source) {
            return new Topic(source);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
}
