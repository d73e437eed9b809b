/*
 * Groups the added and deleted annotations of a book as read from JSON. Either list is null when
 * the JSON lacks it and no setter has run, so check for null before iterating.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Annotations {

    @SerializedName("added")
    private List<AddedAnnotation> added;

    @SerializedName("deleted")
    private List<DeletedAnnotation> deleted;

    public List<AddedAnnotation> getAdded() {
        return added;
    }

    public List<DeletedAnnotation> getDeleted() {
        return deleted;
    }

    public void setAdded(List<AddedAnnotation> added) {
        this.added = added;
    }

    public void setDeleted(List<DeletedAnnotation> deleted) {
        this.deleted = deleted;
    }
}
