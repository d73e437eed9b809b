/*
 * Holds one book's part of a sync request: its id, type, version, reading place and the annotation
 * changes to send. getLog builds a BookRequestLog with the same scalar fields and no change list,
 * as a compact summary of the request.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BookRequest {

    @SerializedName("bookId")
    private Long bookId;

    @SerializedName("bookType")
    private String bookType;

    @SerializedName("version")
    private Integer version;

    /**
     * Starts as an empty string, which only the five-argument constructor or setReadingPlace
     * replaces, possibly with null.
     */
    @SerializedName("readingPlace")
    private String readingPlace = "";

    @SerializedName("changes")
    private List<AnnotationRequest> changes;

    public BookRequest()
    {
    }

    /**
     * Copies the changes into a new list, so later edits to the caller's collection don't reach
     * this request; a null collection becomes an empty list.
     */
    public BookRequest(Long bookId, Collection<AnnotationRequest> changes, Integer version)
    {
        this.bookId = bookId;
        this.changes = (changes == null) ? new ArrayList<>() : new ArrayList<>(changes);
        this.version = version;
    }

    /**
     * Follows the same copying rule as above; readingPlace and bookType are taken as given,
     * including null.
     */
    public BookRequest(Long bookId, Collection<AnnotationRequest> changes, Integer version, String readingPlace, String bookType)
    {
        this.bookId = bookId;
        this.changes = (changes == null) ? new ArrayList<>() : new ArrayList<>(changes);
        this.version = version;
        this.readingPlace = readingPlace;
        this.bookType = bookType;
    }

    public String getBookType() {
        return bookType;
    }

    public List<AnnotationRequest> getChanges() {
        return changes;
    }

    public Long getId() {
        return bookId;
    }

    public BookRequestLog getLog() {
        return new BookRequestLog(bookId, version, bookType, readingPlace);
    }

    public String getReadingPlace() {
        return readingPlace;
    }

    public Integer getVersion() {
        return version;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    /**
     * Unlike the constructors, stores the given list itself, without copying it or replacing null.
     */
    public void setChanges(List<AnnotationRequest> changes) {
        this.changes = changes;
    }

    public void setId(Long bookId) {
        this.bookId = bookId;
    }

    public void setReadingPlace(String readingPlace) {
        this.readingPlace = readingPlace;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Its constructor takes version before bookType, unlike the field order, so callers must pass
     * arguments in that order.
     */
    class BookRequestLog {
        @SerializedName("bookId")
        private Long bookId;

        @SerializedName("bookType")
        private String bookType;

        @SerializedName("version")
        private Integer version;

        @SerializedName("readingPlace")
        private String readingPlace;

        public BookRequestLog(Long bookId, Integer version, String bookType, String readingPlace)
        {
            this.bookId = bookId;
            this.version = version;
            this.bookType = bookType;
            this.readingPlace = readingPlace;

        }
    }
}
