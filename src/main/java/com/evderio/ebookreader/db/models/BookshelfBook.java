/*
 * Holds one book as a bookshelf row shows it: display strings, pin and expiry, download id and
 * state, plus a list of typed file entries. A row is built either empty or from a stored Book.
 * Built from a Book, it gets one TypedBookInfo made from the book's source URL and type. hasPdf
 * reads that list, and equality compares only the id.
 */
package com.evderio.ebookreader.db.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import java8.util.stream.StreamSupport;

public class BookshelfBook {

    public enum ItemState {NORMAL, QUEUED, DISABLED, DOWNLOADED, ERROR}

    public long id;
    /**
     * Final, so the reference never changes; setBookInfos replaces the contents of this same list
     * in place.
     */
    public final List<TypedBookInfo> bookInfos = new ArrayList<>();
    public String title;
    public String author;
    public String publisher;
    public String language;
    public String coverPath;
    public String isbn;
    public Date lastRead;

    public String checksum;
    public boolean isPinned;
    public String progressText;
    public String pagesText;
    public String filePath;
    public String sourceUrl;
    public Date expiryDate;
    public String localPath;
    public long downloadId = -1;
    public ItemState state = ItemState.NORMAL;
    public boolean isBusy = false;

    public BookshelfBook() {
        id = -1;

        filePath = null;
        sourceUrl = null;
        isbn = null;

        // Unlike Book, which starts lastRead at epoch, an empty shelf row starts at the current
        // time.
        lastRead = new Date();
        downloadId = -1;
        isPinned = false;
        expiryDate = null;
    }

    public BookshelfBook(Book book, boolean pinned) {
        this.id = book.id;
        this.filePath = book.filePath;
        this.sourceUrl = book.sourceUrl;
        this.checksum = book.checksum;
        this.title = book.title;
        this.author = book.author;
        this.publisher = book.publisher;
        // The bookshelf rows show language as the author line and load isbn as the cover, the
        // slots the store's books fill with the author and the cover URL.
        this.language = book.author;
        this.coverPath = book.coverPath;
        this.isbn = book.coverPath;
        this.lastRead = book.lastRead;
        this.isPinned = pinned;
        // Progress starts at 0% for every row built from a Book; pagesText stays null.
        this.progressText = "0%";
        this.expiryDate = book.expiryDate;

        // state is still NORMAL here because its field initializer runs before this body, so the
        // single info starts NORMAL. Its path comes from sourceUrl, not filePath.
        this.setBookInfos(Collections.singletonList(new TypedBookInfo(book.sourceUrl, book.type, state)));
    }

    private static Book.Type getInfoType(TypedBookInfo i) {
        return i.type;
    }

    private static boolean isPdf(Book.Type t) {
        return t == Book.Type.PDF;
    }

    public boolean isExpired() {
        return expiryDate != null && expiryDate.before(new Date());
    }

    /**
     * True if any info's type is PDF; an empty list gives false, and EPUB and EPUB3 infos never
     * match.
     */
    public boolean hasPdf() {
        return StreamSupport.stream(bookInfos)
            .map(BookshelfBook::getInfoType)
            .anyMatch(BookshelfBook::isPdf);
    }

    /**
     * Rows are equal when their ids match, so any two unsaved rows with id -1 count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BookshelfBook))
            return false;

        BookshelfBook other = (BookshelfBook) o;

        return id == other.id;
    }

    public void setBookInfos(List<TypedBookInfo> infos) {
        this.bookInfos.clear();
        this.bookInfos.addAll(infos);
    }

    public static class TypedBookInfo {
        public final String path;
        public final Book.Type type;
        public ItemState state;

        public TypedBookInfo(String s, Book.Type t, ItemState st) {
            path = s;
            type = t;
            state = st;
        }
    }
}
