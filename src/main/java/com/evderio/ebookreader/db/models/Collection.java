/*
 * A serializable collection record with a parent link. The no-arg constructor leaves id -1, and
 * the two-argument one sets parentId -1 and isDefault false. The four-argument constructor stores
 * parentName as this collection's own name.
 */
package com.evderio.ebookreader.db.models;

import java.io.Serializable;

public class Collection implements Serializable {
    public long id;
    public String name;
    public long parentId;
    public boolean isDefault;

    public Collection() {
        id = -1;
    }

    public Collection(long id, String name) {
        this(id, name, -1, false);
    }

    public Collection(long id, String parentName, long parentId, boolean isDefault) {
        this.id = id;
        this.name = parentName;
        this.parentId = parentId;
        this.isDefault = isDefault;
    }
}
