/*
 * Keeps per-item state, such as cluster and item ids, read and read-later flags, locale and active
 * tag, as ORMLite rows in the itemmetadata table, and also carries loaded content through Parcels.
 * Only the annotated fields are columns. uniqueTopic and previewText, like the content fields,
 * live only in memory and in Parcels. writeToParcel and the Parcel constructor share one field
 * order, including the generated id, so both must change together.
 */
package com.elnovik.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.fullcontent.FullContentItem;

import java.util.List;

@DatabaseTable(tableName = "itemmetadata")
public class ItemMetadata implements Parcelable {

    /**
     * An Id.
     */
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * The cluster id associated with this item
     */
    @DatabaseField
    public long clusterID;
    /**
     * The clusterItemId. The item id associated with the clusterID
     */
    @DatabaseField
    public long itemId;
    /**
     * Whether the item has been read or not
     */
    @DatabaseField
    public boolean isRead;
    /**
     * The locale
     */
    @DatabaseField
    public String locale;
    /**
     * Whether the item is marked to read later.
     */
    @DatabaseField
    public boolean isReadLater;
    /**
     * The active tag
     */
    @DatabaseField
    public String activeTag;
    /**
     * The unique topic for this item.
     */
    String uniqueTopic;
    /**
     * The preview text for this item.
     */
    public String previewText;

    /**
     * Not stored in the database.
     */
    public String HTMLContent;

    /**
     * Not stored in the database.
     */
    public List<FullContentItem> fullContentItems;

    public long getClusterID() {
        return clusterID;
    }

    public void setClusterID(long clusterID) {
        this.clusterID = clusterID;
    }

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getActiveTag() {
        return activeTag;
    }

    public void setActiveTag(String activeTag) {
        this.activeTag = activeTag;
    }

    public String getUniqueTopic() {
        return uniqueTopic;
    }

    public void setUniqueTopic(String uniqueTopic) {
        this.uniqueTopic = uniqueTopic;
    }

    public String getPreviewText() {
        return previewText;
    }

    public void setPreviewText(String previewText) {
        this.previewText = previewText;
    }

    /**
     * ORMLite needs this no-argument constructor to create objects when reading rows.
     */
    public ItemMetadata() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The database id is parcelled too, so a copy rebuilt from a Parcel carries the same id as
        // the row it came from.
        dest.writeInt(this.id);
        dest.writeLong(this.clusterID);
        dest.writeLong(this.itemId);
        // Booleans travel as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.isRead ? (byte) 1 : (byte) 0);
        dest.writeString(this.locale);
        dest.writeByte(this.isReadLater ? (byte) 1 : (byte) 0);
        dest.writeString(this.activeTag);
        // previewText comes before uniqueTopic here and in the reader, which differs from the
        // order in which the fields are declared.
        dest.writeString(this.previewText);
        dest.writeString(this.uniqueTopic);
        dest.writeString(this.HTMLContent);
        // Written as a typed list and rebuilt with FullContentItem.CREATOR, so the elements carry
        // no class names; a null list is read back as null.
        dest.writeTypedList(this.fullContentItems);
    }

    protected ItemMetadata(Parcel in) {
        this.id = in.readInt();
        this.clusterID = in.readLong();
        this.itemId = in.readLong();
        this.isRead = in.readByte() != 0;
        this.locale = in.readString();
        this.isReadLater = in.readByte() != 0;
        this.activeTag = in.readString();
        this.previewText = in.readString();
        this.uniqueTopic = in.readString();
        this.HTMLContent = in.readString();
        this.fullContentItems = in.createTypedArrayList(FullContentItem.CREATOR);
    }

    public static final Parcelable.Creator<ItemMetadata> CREATOR = new Parcelable.Creator<ItemMetadata>() {
        @Override
        public ItemMetadata createFromParcel(Parcel source) {
            return new ItemMetadata(source);
        }

        @Override
        public ItemMetadata[] newArray(int size) {
            return new ItemMetadata[size];
        }
    };
}
