/*
 * Holds the list of per-book responses inside a sync reply and can reduce them to a summary of
 * their scalar fields.
 */
package com.evderio.ebookreader.sync.models.sync;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.StreamSupport;

public class ResponseData {

    @SerializedName("books")
    private List<BookResponse> books;

    /**
     * The list starts empty, so a reply without books yields an empty list, not null.
     */
    public ResponseData()
    {
        books = new ArrayList<>();
    }

    public List<BookResponse> getBooks() {
        return books;
    }

    public ResponseDataLog getLog() {
        return new ResponseDataLog(books);
    }

    public void setBooks(List<BookResponse> bookResponse) {
        books = bookResponse;
    }

    class ResponseDataLog {
        @SerializedName("books")
        private List<BookResponse.BookResponseLog> books;

        /**
         * Adds one BookResponseLog per book, in the list's order, leaving out annotations and
         * changes.
         */
        public ResponseDataLog(List<BookResponse> books)
        {
            this.books = new ArrayList<>();

            StreamSupport.stream(books).forEach(this::addLog);
        }

        private void addLog(BookResponse data)
        {
            this.books.add(data.getLog());
        }
    }
}
