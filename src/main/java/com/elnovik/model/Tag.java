/*
 * Represents a named tag with a count, a color, the item it belongs to and an optional cluster
 * binding, passed between Android components as a Parcelable. Equality and hashing use only the
 * name, so two tags with the same name but different counts or items collide in sets and maps. The
 * field order in writeToParcel must match the order in the Parcel constructor exactly, or fields
 * will be read into the wrong slots.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Tag implements Parcelable {
    String name;
    int count;
    int color;
    long itemId;
    boolean clusterBound;
    long clusterId;
    String hexColor;

    public Tag(String tag) {
        super();
        this.name = tag;
    }

    public Tag(String tag, int color) {
        super();
        this.name = tag;
        this.color = color;
    }

    public Tag(String tag, long itemId) {
        super();
        this.name = tag;
        this.itemId = itemId;
    }

    /**
     * Copies all seven fields one by one; a null argument throws NullPointerException.
     */
    public Tag(Tag tag) {
        this.name = tag.name;
        this.count = tag.count;
        this.color = tag.color;
        this.itemId = tag.itemId;
        this.clusterId = tag.clusterId;
        this.clusterBound = tag.clusterBound;
        this.hexColor = tag.hexColor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getCount() {
        return count;
    }

    /**
     * Compares names only, so count, color, itemId and cluster fields are ignored. A tag whose
     * name is null never compares equal.
     */
    @Override
    public boolean equals(Object other) {
        if(other == null)
            return false;

        if (name == null)
            return false;

        return other instanceof Tag && (this.name.equals(((Tag)other).name));
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, and equal names give equal hashes, as equals requires.
        return name == null ? 0 : name.hashCode();
    }

    public long getItemId() {
        return itemId;
    }

    @Override
    public String toString(){
      return name.concat(" , ")
              .concat(String.valueOf(count))
              .concat(" , ".concat(String.valueOf(itemId)));
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isClusterBound() {
        return clusterBound;
    }

    public long getClusterId() {
        return clusterId;
    }

    public void setClusterId(long clusterId) {
        this.clusterId = clusterId;
    }

    public String getHexColor() {
        return hexColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // hexColor is written between itemId and clusterBound rather than in declaration order,
        // and the Parcel constructor reads it back in that same position. The boolean travels as a
        // byte, 1 or 0.
        dest.writeString(this.name);
        dest.writeInt(this.count);
        dest.writeInt(this.color);
        dest.writeLong(this.itemId);
        dest.writeString(this.hexColor);
        dest.writeByte(this.clusterBound ? (byte) 1 : (byte) 0);
        dest.writeLong(this.clusterId);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any byte other than 0 counts as
     * true.
     */
    protected Tag(Parcel in) {
        this.name = in.readString();
        this.count = in.readInt();
        this.color = in.readInt();
        this.itemId = in.readLong();
        this.hexColor = in.readString();
        this.clusterBound = in.readByte() != 0;
        this.clusterId = in.readLong();
    }

    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        @Override
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        @Override
        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
