/*
 * ORMLite entity with a generated id, a name and an int status. isBlocked is true only for
 * STATUS_BLOCKED (1), so any other value, including the default 0, counts as not blocked.
 */
package com.elnovik.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Source")
public class Source {
    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_BLOCKED = 1;

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String name;

    @DatabaseField
    private int status;

    /**
     * No-argument constructor that ORMLite needs to build objects from table rows.
     */
    public Source() {
    }

    public Source(String name) {
        this(name, STATUS_DEFAULT);
    }

    public Source(String name, int status) {
        this.name = name;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isBlocked() {
        return status == STATUS_BLOCKED;
    }
}
