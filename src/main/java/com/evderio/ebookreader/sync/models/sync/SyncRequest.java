/*
 * Builds the body of a sync request: the user id and one BookRequest per book. getLog produces a
 * SyncRequestLog that keeps the user id and each book's id, type, version and reading place, and
 * drops the annotation changes.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.StreamSupport;

public class SyncRequest {

    @SerializedName("userId")
    private Long userId;

    @SerializedName("books")
    private List<BookRequest> books;

    /**
     * Leaves books null until setBooks is called or Gson fills the field.
     */
    public SyncRequest() {
    }

    /**
     * Keeps the given list itself, without copying it.
     */
    public SyncRequest(Long userId, List<BookRequest> books)
    {
        this.userId = userId;
        this.books = books;
    }

    public List<BookRequest> getBooks() {
        return books;
    }

    public SyncRequestLog getLog() {
        return new SyncRequestLog(userId, books);
    }

    public Long getUserId() {
        return userId;
    }

    public void setBooks(List<BookRequest> books) {
        this.books = books;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public class SyncRequestLog {
        @SerializedName("userId")
        private Long userId;

        @SerializedName("books")
        private List<BookRequest.BookRequestLog> books;

        /**
         * Walks the books in order and adds each BookRequest's own log entry.
         */
        public SyncRequestLog(Long userId, List<BookRequest> books)
        {
            this.userId = userId;
            this.books = new ArrayList<>();

            StreamSupport.stream(books).forEach(this::addBookLog);
        }

        private void addBookLog(BookRequest bookRequest)
        {
            this.books.add(bookRequest.getLog());
        }
    }
}
