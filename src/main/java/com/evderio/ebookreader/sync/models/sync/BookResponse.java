/*
 * Holds one book's part of a sync response as Gson reads it: the id, type, version and reading
 * place, the book's added and deleted annotations, and a list of changes. getLog returns a
 * BookResponseLog with the scalar fields only, and ResponseData uses it to summarize every book.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BookResponse {

    @SerializedName("bookId")
    private Long bookId;

    @SerializedName("bookType")
    private String bookType;

    @SerializedName("version")
    private Integer version;

    /**
     * Because a no-argument constructor exists, Gson runs this initializer, so a response without
     * readingPlace keeps the empty string.
     */
    @SerializedName("readingPlace")
    private String readingPlace = "";

    /**
     * Null when the JSON has no annotations object.
     */
    @SerializedName("annotations")
    private Annotations annotations;

    @SerializedName("changes")
    private List<Change> changes;

    public BookResponse()
    {
    }

    public Annotations getAnnotations() {
        return annotations;
    }

    public String getBookType() {
        return bookType;
    }

    public List<Change> getChanges() {
        return changes;
    }

    public Long getId() {
        return bookId;
    }

    public BookResponseLog getLog() {
        return new BookResponseLog(bookId, version, bookType, readingPlace);
    }

    public String getReadingPlace() {
        return readingPlace;
    }

    public Integer getVersion() {
        return version;
    }

    public void setAnnotations(Annotations annotations) {
        this.annotations = annotations;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public void setChanges(List<Change> changes) {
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
     * The constructor's parameter order is bookId, version, bookType, readingPlace, which getLog
     * follows.
     */
    class BookResponseLog {
        @SerializedName("bookId")
        private Long bookId;

        @SerializedName("bookType")
        private String bookType;

        @SerializedName("version")
        private Integer version;

        @SerializedName("readingPlace")
        private String readingPlace;

        public BookResponseLog(Long bookId, Integer version, String bookType, String readingPlace)
        {
            this.bookId = bookId;
            this.version = version;
            this.bookType = bookType;
            this.readingPlace = readingPlace;
        }
    }
}
