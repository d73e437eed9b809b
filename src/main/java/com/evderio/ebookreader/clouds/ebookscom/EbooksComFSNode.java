/*
 * Presents one cached store book to the virtual file system: title, display author, format,
 * reading date and a store cover URL. matches searches only the title and the display author.
 */
package com.evderio.ebookreader.clouds.ebookscom;

import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.virtualfs.FSNode;

import java.util.Date;
import java.util.Locale;

import java8.util.Optional;

/**
 * A bought store book in the virtual file system. Its node id is the book's unique id.
 */
public class EbooksComFSNode implements FSNode {

    private final EbooksComBook book;

    public EbooksComFSNode(EbooksComBook book) {
        this.book = book;
    }

    public EbooksComBook getBook() {
        return book;
    }

    @Override
    public Type getType() {
        // Any book type other than Pdf is shown as EPUB.
        return book.type == EbooksComBook.Type.Pdf ? Type.FILE_PDF : Type.FILE_EPUB;
    }

    @Override
    public Optional<String> getIcon() {
        // The cover URL is built from the accountId field of the book's unique id.
        return Optional.of(EbooksComUrls.getCoverUrl(book.uniqueId.accountId));
    }

    @Override
    public String getTitle() {
        return book.title;
    }

    @Override
    public Optional<String> getSubtitle() {
        return Optional.ofNullable(book.authorDisplay);
    }

    @Override
    public Optional<Long> getSize() {
        // No size is known for store books.
        return Optional.empty();
    }

    @Override
    public Optional<Date> getModifiedDate() {
        // Empty when there is no reading state or when its date is null.
        return book.readingState == null ? Optional.empty() : Optional.ofNullable(book.readingState.date);
    }

    @Override
    public Optional<String> getAuthor() {
        // Prefers the display author and falls back to the plain author.
        return Optional.ofNullable(book.authorDisplay != null ? book.authorDisplay : book.author);
    }

    /**
     * Like AndroidFSNode, the query must already be upper case.
     */
    @Override
    public boolean matches(String query) {
        // Both fields are upper-cased with Locale.ROOT, so the query "TOL" matches a display
        // author of "Tolstoy". The plain author field is not searched.
        return String.valueOf(book.title).toUpperCase(Locale.ROOT).contains(query)
                || String.valueOf(book.authorDisplay).toUpperCase(Locale.ROOT).contains(query);
    }

    @Override
    public String toString() {
        return "EbooksComFSNode: " + book.uniqueId;
    }
}
