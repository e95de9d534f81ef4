/*
 * An ORMLite entity in table "clusters" describing a cluster of related items, with topic names,
 * read and read-later flags, prominence and an item count. Related items come from a foreign
 * collection, copied once into an in-memory list that every lookup reads through getRelatedItems.
 * A second list holds the items left after blocking, either by each item's isBlocked flag or by a
 * set of blocked sources. getShowedItem resolves which item to display, preferring an explicitly
 * set id and falling back to the first item.
 */
package com.elnovik.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "clusters")
public class Clusters {

    /**
     * Database row key, separate from clusterID.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    public long clusterID;

    @DatabaseField
    public String topicName;

    @DatabaseField
    public String selectedTopicName;

    @DatabaseField
    public boolean isClusterRead;

    @DatabaseField
    public boolean isReadLater;

    @DatabaseField
    public int maxItemsCount;

    @DatabaseField
    public double prominence;
    /**
     * Not a database field; the first entry's _1 gives the primary topic.
     */
    public List<Clusters.FileUnder> filedUnder;

    @ForeignCollectionField
    public ForeignCollection<RelatedItems> relatedItem;
    /**
     * In-memory snapshot of relatedItem; null means it is rebuilt from the foreign collection on
     * the next access.
     */
    public List<RelatedItems> relatedItems;

    public List<RelatedItems> relatedItemsFiltered;
    private RelatedItems showedItem;
    /**
     * isSetItemToShow tells an explicit choice apart from the default id of 0.
     */
    private long itemIdToShow;
    private boolean isSetItemToShow;

    /**
     * Increases by one per removed item on each filterBlockedSources call and is never reset here.
     */
    private int blockedSourcesCount;
    private boolean hasBlockedSources;

    public boolean isReadLater() {
        return isReadLater;
    }

    public void setReadLater(boolean readLater) {
        isReadLater = readLater;
    }

    public String getSelectedTopicName() {
        return selectedTopicName;
    }

    public void setSelectedTopicName(String selectedTopicName) {
        this.selectedTopicName = selectedTopicName;
    }

    public Clusters() {
    }

    public List<FileUnder> getFiledUnder() {
        return filedUnder;
    }

    public ForeignCollection<RelatedItems> getRelatedItem() {
        return relatedItem;
    }


    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public int getId() {
        return id;
    }

    public long getClusterID() {
        return clusterID;
    }

    public double getProminence() {
        return prominence;
    }

    public int getMaxItemsCount() {
        return maxItemsCount;
    }

    /**
     * The first call iterates the foreign collection and caches the result; a null collection
     * caches an empty list.
     */
    public List<RelatedItems> getRelatedItems() {
        if (relatedItems != null)
            return relatedItems;
        List<RelatedItems> relatedItems = new ArrayList<>();
        if (relatedItem != null) {
            for (RelatedItems item : relatedItem) {
                relatedItems.add(item);
            }
        }
        setRelatedItems(relatedItems);
        return relatedItems;
    }

    public RelatedItems getRelatedItem(long itemId) {
        for (RelatedItems item : getRelatedItems()) {
            if (item.itemID == itemId)
                return item;
        }
        return null;
    }
    /**
     * Built once from each item's isBlocked flag; later calls return the same list until
     * filterBlockedSources replaces its contents.
     */
    public List<RelatedItems> getRelatedItemsFiltered() {
        if (relatedItemsFiltered == null) {
            relatedItemsFiltered = new ArrayList<>();
            for (RelatedItems item : getRelatedItems()) {
                if (!item.isBlocked)
                    relatedItemsFiltered.add(item);
            }
        }
        return relatedItemsFiltered;
    }

    /**
     * Position in the unfiltered list, or -1 when no item has that id.
     */
    public int indexOfRelatedItem(long itemId) {
        int index = 0;
        for (RelatedItems item : getRelatedItems()) {
            if (item.getItemID() == itemId)
                return index;
            index++;
        }
        return -1;
    }

    public boolean containsItemWithID(long id) {
        return getRelatedItem(id) != null;


    }

    public boolean isClusterRead() {
        return isClusterRead;
    }

    public void setClusterRead(boolean clusterRead) {
        isClusterRead = clusterRead;
    }

    public void setRelatedItems(List<RelatedItems> relatedItems) {
        this.relatedItems = relatedItems;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setClusterId(long clusterId) {
        this.clusterID = clusterId;
    }

    public int getBlockedSourcesCount() {
        return blockedSourcesCount;
    }

    /**
     * An empty set returns false and leaves the filtered list and shown item untouched. Otherwise,
     * e.g. three items with one from a blocked source leave two, add 1 to the count and return
     * true. Filtering starts from all related items, so items hidden only by isBlocked come back.
     */
    public boolean filterBlockedSources(Set<String> blockedSources) {
        if (blockedSources.isEmpty())
            return false;
        boolean isFiltered = false;
        List<RelatedItems> filtered = new ArrayList<>(getRelatedItems());
        for (Iterator<RelatedItems> iterator = filtered.iterator(); iterator.hasNext(); ) {
            RelatedItems relatedItems = iterator.next();
            if(blockedSources.contains(relatedItems.associatedSource)) {
                iterator.remove();
                blockedSourcesCount++;
                isFiltered = true;
                if (!hasBlockedSources)
                    hasBlockedSources = true;
            }
        }
        if (filtered.size() > 0) {
            // The first item that survives becomes the explicit item to show.
            setItemToShow(filtered.get(0).getItemID());
        }
        if (relatedItemsFiltered == null) {
            relatedItemsFiltered = new ArrayList<>();
        }
        // Contents are replaced in place, so callers holding the list returned by
        // getRelatedItemsFiltered see the new items.
        relatedItemsFiltered.clear();
        relatedItemsFiltered.addAll(filtered);
        return isFiltered;
    }

    public String getPrimaryTopic() {
        if (filedUnder == null || filedUnder.isEmpty())
            return "";
        return filedUnder.get(0)._1;
    }

    public boolean hasBlockedSources() {
        return hasBlockedSources;
    }

    public class FileUnder {
        String _1;
        String _2;

        public String get_1() {
            return _1;
        }

        public String get_2() {
            return _2;
        }
    }

    public String getFirstTopic() {
        return filedUnder == null || filedUnder.isEmpty() ? "" : filedUnder.get(0).get_1();
    }

    public void addRelatedItems(List<RelatedItems> newItems) {
        // Adds to the foreign collection only; an already cached relatedItems list does not
        // include the new items.
        relatedItem.addAll(newItems);
    }


    public long getItemIdToShow() {
        return itemIdToShow;
    }

    public void setItemToShow(long itemId) {
        this.itemIdToShow = itemId;
        // Clearing the cache makes the next getShowedItem resolve the new id.
        this.showedItem = null;
        isSetItemToShow = true;
    }

    public RelatedItems getShowedItem() {
        if (showedItem != null) {
            return showedItem;
        }
        if(isSetItemToShow) {
            showedItem = getRelatedItem(getItemIdToShow());
            // Not found in the cached list: rebuild it and look again.
            if (showedItem == null) {
                // Dropping the cache makes getRelatedItem rebuild it from the foreign collection.
                relatedItems = null;
                showedItem = getRelatedItem(getItemIdToShow());
            }

        }
        // Covers both no explicit id and an explicit id that matches nothing: the first item is
        // shown.
        if (showedItem == null && getRelatedItems().size() > 0) {
            showedItem = getRelatedItems().get(0);
        }
        return showedItem;
    }

    public int readLaterCount() {
        int count = 0;
        List<RelatedItems> items = getRelatedItems();
        if (items == null || items.size() == 0) {
            return count;
        }
        for (RelatedItems item : items) {
            if (item.isReadLater()) {
                count++;
            }
        }
        return count;
    }
}
