/*
 * Holds one related item as a row of the "relateditems" table through ORMLite, with a foreign link
 * to a Clusters row and a foreign collection of Images rows. Image names come from the in-memory
 * list when it is set, otherwise from that collection. A Photo is built on the first getPhoto call
 * from the item's largest image and cached after that. Fields without a DatabaseField annotation
 * (isBlocked, moreImageNames, clusterID, photo) live only in memory and are not stored. An item
 * counts as a video when its duration is positive.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.elnovik.utilities.LargestImageFromCluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "relateditems")
public class RelatedItems implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(generatedId = true)
    private int id;

    public boolean isBlocked;

    @DatabaseField
    public String thumbnailUrl;

    @DatabaseField
    public String uri;

    @DatabaseField
    public long itemID;

    @DatabaseField
    public String associatedSource;

    @DatabaseField
    public String previewText;

    @DatabaseField
    public int durationSeconds;

    @DatabaseField
    private boolean isReadLater;

    @DatabaseField
    public long publicationDate;

    @DatabaseField
    public String title;

    @DatabaseField
    public boolean proprietaryContent;

    public List<String> moreImageNames;

    @ForeignCollectionField
    public ForeignCollection<Images> moreImages;

    @DatabaseField
    public boolean isSourceRead;

    /**
     * With foreignAutoRefresh, ORMLite loads the referenced Clusters row's fields whenever this
     * row is read, not just its id.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    public Clusters clusters;

    /**
     * Kept only in memory and separate from the clusters reference; setClusterID does not change
     * clusters, and setClusters does not change this value.
     */
    private int clusterID;

    public int getClusterID() {
        return clusterID;
    }

    public void setClusterID(int clusterID) {
        this.clusterID = clusterID;
    }

    private Photo photo;

    public long getItemID() {
        return itemID;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    public long getPublicationDate() {
        return publicationDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAssociatedSource() {
        return associatedSource;
    }

    public String getPreviewText() {
        return previewText;
    }

    /**
     * The in-memory list wins when non-null; otherwise a fresh list is built from the foreign
     * collection on every call. The result is null when both sources are null, and empty when the
     * collection has no rows.
     */
    public List<String> getMoreImageNames() {
        if (this.moreImageNames != null)
            return moreImageNames;

        List<String> imageNames = null;

        if (this.moreImages != null) {
            imageNames = new ArrayList<String>();

            for (Images imageObj : this.moreImages) {
                imageNames.add(imageObj.getImage());
            }
        }

        return imageNames;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public void setClusters(Clusters mClusters) {
        this.clusters = mClusters;
    }

    public Clusters getClusters() {
        return clusters;
    }

    public boolean isSourceRead() {
        return isSourceRead;
    }

    public void setSourceRead(boolean isSourceRead) {
        this.isSourceRead = isSourceRead;
    }

    public int getId() {
        return id;
    }

    /**
     * Zero or negative durations both mean not a video; for example, 0 returns false and 30
     * returns true.
     */
    public boolean isVideo() {
        return getDurationSeconds() > 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * updatePhoto always assigns a new Photo, so the lookup runs only on the first call and later
     * calls return the cached object.
     */
    public Photo getPhoto() {
        if (photo == null) {
            updatePhoto();
        }
        return photo;
    }

    /**
     * Overwrites any cached photo, so call it again after the item's images change. The duration
     * and the chosen image's width and height all go into setType.
     */
    public void updatePhoto() {
        LargestImageFromCluster.ImageDetails details =
                new LargestImageFromCluster().getLargestImageFromItem(this);
        String imageUrl = details.getImageUrl();
        this.photo = new Photo(imageUrl);
        photo.setType(this.getDurationSeconds(), details.getWidth(), details.getHeight());
    }

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean value) {
        isReadLater = value;
    }

}
