/*
 * ORMLite row holding one image string, linked to a RelatedItems row through a foreign key column.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "images")
public class Images {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String image;

    // column relatedItems_id
    @DatabaseField(foreign = true)
    private RelatedItems relatedItems;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * Sets the parent link; ORMLite stores only the related item's id in the foreign column.
     */
    public void setRelatedItem(RelatedItems relatedItem) {
        this.relatedItems = relatedItem;
    }
}
