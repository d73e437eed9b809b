/*
 * Mutable holder pairing a book id with a type string; the constructor sets both values, and the
 * setters can replace either one later.
 */
package com.evderio.ebookreader.sync.models.migration;

public class MigrationBook {

    private Long bookId;
    private String type;

    public MigrationBook(Long bookId, String type) {
        this.bookId = bookId;
        this.type = type;
    }

    public Long getBookId() {
        return bookId;
    }

    public String getType() {
        return type;
    }

    public void setBookId(Long bookId) {
        this.bookId = bookId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
