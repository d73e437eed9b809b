/*
 * Carries a user id and the list of books to migrate for that user. The one-argument constructor
 * starts an empty list to fill through getBooks. The two-argument constructor and setBooks keep
 * the given list itself rather than a copy.
 */
package com.evderio.ebookreader.sync.models.migration;

import java.util.ArrayList;
import java.util.List;

public class MigrationRequest {

    private Long userId;

    private List<MigrationBook> books;

    public MigrationRequest(Long userId) {
        this.userId = userId;
        books = new ArrayList<>();
    }

    public MigrationRequest(Long userId, List<MigrationBook> books) {
        this.userId = userId;
        this.books = books;
    }

    public List<MigrationBook> getBooks() {
        return books;
    }

    public Long getUserId() {
        return userId;
    }

    public void setBooks(List<MigrationBook> books) {
        this.books = books;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
