package com.evderio.ebookreader.db.models;

import android.content.Context;

import com.evderio.ebookreader.db.contracts.AccountsContract;

import java.util.Date;

public class Book {

    /**
     * Declaration order fixes the indices used by fromIndex: EPUB 0, PDF 1, EPUB3 2. Reordering
     * changes the mapping.
     */
    public enum Type {
        EPUB("epub", "application/xml+epub"),
        PDF("pdf", "application/pdf"),
        EPUB3("epub", "application/xml+epub");

        /**
         * Cached because values() returns a new array copy on every call.
         */
        private static Type[] allValues = values();

        /**
         * The type of a file format named like a file extension ("epub", "pdf").
         */
        public static Type fromFormat(String format) {
            return fromFileName(format);
        }

        public static Type fromFileName(String fileName) {
            // A null name becomes "null" and yields PDF. Names ending in "epub" in any case yield
            // EPUB3, never EPUB.
            return String.valueOf(fileName).toLowerCase().endsWith("epub") ? EPUB3 : PDF;
        }

        /**
         * Any negative index falls back to EPUB3. Indices above 2 throw
         * ArrayIndexOutOfBoundsException.
         */
        public static Type fromIndex(int index) {
            if (index < 0)
                return EPUB3;
            else
                return allValues[index];
        }

        public String extension;
        public String mimeType;

        Type(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }
    }

    public long id;
    public String syncId;
    public String uniqueId;
    /**
     * The title as sorted (title_sort): the title as given, unless the catalogue names a sort form.
     */
    public String originalTitle;
    /**
     * The author in sort form, stored in the author_display column: see reverseLastWordFirst.
     */
    public String authorSort;
    public String filePath;
    private AccountsContract.BookSourceType sourceType;
    public String sourceUrl;
    public String checksum;
    public String title;
    public String author;
    public String publisher;
    public String language;
    public Type type;
    public String coverPath;
    public String isbn;
    public String subtitle;
    public Date expiryDate;
    public Date lastRead;
    public int pageCount;
    /**
     * The id of the FSProvider the book came from ("ebookscom" for the store) and its encoded node
     * (for the store "bookId:Type:order", see EbooksComBook.Id), stored as fsnode_provider and
     * fsnode_src.
     */
    public String fsProviderId;
    public String encodedNode;
    public Date addedAt;
    public int redownloaded;
    /**
     * Not stored: the region a store page is opened for (none unless set).
     */
    public String geoId;

    public Book() {
        id = -1;

        filePath = null;
        sourceUrl = null;

        isbn = null;
        subtitle = null;
        checksum = null;

        expiryDate = null;
        // Epoch time is the initial lastRead value.
        lastRead = new Date(0);

        sourceType = null;
    }

    /**
     * Looked up once and then cached. A null result is retried on the next call.
     */
    private void ensureSourceType(Context context, String token) {
        if (sourceType == null) {
            sourceType = AccountsContract.getBookSourceType(context, id, token);
        }
    }

    /**
     * "a b c" becomes "c a b". A trailing space moves to the front: "abc " becomes " abc".
     */
    public String reverseLastWordFirst(String string) {
        int lastSpaceIndex = string.lastIndexOf(' ');

        if (lastSpaceIndex >= 0) {
            return string.substring(lastSpaceIndex + 1) + " " + string.substring(0, lastSpaceIndex);
        } else {
            return string;
        }
    }

    /**
     * A null expiryDate means the book never expires.
     */
    public boolean isExpired() {
        return expiryDate != null && expiryDate.before(new Date());
    }

    /**
     * A stored record: one that has a row id.
     */
    public boolean isValid() {
        return id != -1;
    }

    /**
     * True for a book that came through the given FSProvider: see isNotThirdParty.
     */
    public boolean isFromSource(Context context, String provider) {
        return isNotThirdParty(context, provider);
    }

    /**
     * The author's sort form: see reverseLastWordFirst.
     */
    public String toSortKey(String author) {
        return reverseLastWordFirst(author);
    }

    public boolean isNotThirdParty(Context context, String accountToken) {
        ensureSourceType(context, accountToken);

        return sourceType != AccountsContract.BookSourceType.THIRD_PARTY;
    }
}
