/*
 * Model of a cached store book and its parts: the book row, its Type, its composite Id and a
 * ReadingState holder. Id is the string key accountId:type:bookId: parse splits it, while format
 * and toString build it. The constructor parses the incoming string, so a bad key fails before the
 * object exists. EbooksComBookContract maps this class to and from cache rows.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

import java.util.Date;
import java.util.Locale;

import java8.util.Optional;

public class EbooksComBook {
    public long id;
    public long accountId;
    /**
     * Null when there is no expiry; the contract stores it as epoch milliseconds or SQL NULL.
     */
    public Date expirationDate = null;
    public Id uniqueId;
    public Type type;
    public String title;
    public String author;
    public String authorDisplay;
    public ReadingState readingState;

    public EbooksComBook(long id, long accountId, String uniqueId, Type type, String title, String author, String authorDisplay, Date expirationDate, ReadingState readingState) {
        this.id = id;
        this.accountId = accountId;
        // A malformed unique id throws here, during construction.
        this.uniqueId = Id.parse(uniqueId);
        this.type = type;
        this.title = title;
        this.author = author;
        this.authorDisplay = authorDisplay;
        this.expirationDate = expirationDate;
        this.readingState = readingState;
    }

    /**
     * Constants travel as text through name() and valueOf, so renaming one breaks stored keys and
     * cache rows.
     */
    public enum Type {
        Pdf,
        Epub
    }

    // Textual form is "accountId:type:bookId"
    static public class Id {
        public long accountId;
        public Type type;
        public long bookId;
        /**
         * The store's book id (the first part), and the order of purchase (the last part), under
         * the names the download and latest-books screens use.
         */
        public long value;
        public long sortOrder;

        /**
         * Splits on colons, so "3:Pdf:42" gives accountId 3, type Pdf, bookId 42, value 3 and
         * sortOrder 42. Fewer than three parts throws ArrayIndexOutOfBoundsException, a bad number
         * throws NumberFormatException and an unknown type name throws IllegalArgumentException.
         * Parts after the third are ignored.
         */
        public static Id parse(String uniqueId) throws NumberFormatException {
            Id result = new Id();

            String[] components = uniqueId.split(":");
            result.accountId = Long.parseLong(components[0]);
            result.type = Type.valueOf(components[1]);
            result.bookId = Long.parseLong(components[2]);
            result.value = result.accountId;
            result.sortOrder = result.bookId;

            return result;
        }

        public static Id fromString(String uniqueId) {
            return parse(uniqueId);
        }

        /**
         * Arguments in the order of format.
         */
        public static Id create(long bookId, long accountId, Type type) {
            // Round-trips through format and parse, so a null type writes an empty type part,
            // which parse then rejects.
            return parse(format(bookId, accountId, type));
        }

        public String asString() {
            return toString();
        }

        /**
         * Catches any exception from parse, a null input included, and returns empty instead.
         */
        public static Optional<Id> tryParse(String uniqueId) {
            try
            {
                return Optional.of(parse(uniqueId));
            }
            catch (Exception e)
            {
                return Optional.empty();
            }
        }

        public static String format(long bookId, long accountId, Type type) {
            // A null type becomes an empty middle part, for example "3::42".
            final String typeName = type == null ? "" : type.name();
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale, which
            // Long.parseLong in parse needs.
            return String.format(Locale.ENGLISH, "%d:%s:%d", accountId, typeName, bookId);
        }


        public String toKey() {
            return format(bookId, accountId, type);
        }

        /**
         * Ignores bookId, so two different books of the same account and type match.
         */
        public boolean isSameAccountAndType(Id other) {
            return other != null && accountId == other.accountId && type.equals(other.type);
        }

        @Override
        public boolean equals(Object object) {
            if (!(object instanceof Id))
                return false;

            Id other = (Id) object;

            // Equality uses only the three key parts; value and sortOrder are copied from them in
            // parse.
            return accountId == other.accountId && bookId == other.bookId && type.equals(other.type);
        }

        @Override
        public String toString() {
            return format(bookId, accountId, type);
        }

    }

    /**
     * Reading position holder; fromCursor in the contract always passes null, because the cache
     * table has no reading columns.
     */
    public static class ReadingState {
        public Date date;
        public int page;
        public String location;
        public int totalPages;
        public int chapter;
        public int scrollPosition;

        public ReadingState(Date date, int page, String location, int totalPages, int chapter, int scrollPosition) {
            this.date = date;
            this.page = page;
            this.location = location;
            this.totalPages = totalPages;
            this.chapter = chapter;
            this.scrollPosition = scrollPosition;
        }
    }
}
