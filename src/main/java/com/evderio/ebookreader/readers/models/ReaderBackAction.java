package com.evderio.ebookreader.readers.models;

import java.io.Serializable;

/**
 * One "return to" entry of the reader: a place in the book the reader left, with the summary shown
 * in the return dialog. db.models.BackAction is the stored twin. The default action is the exit
 * entry: it has no stored id and no position, and its timestamp of 0 sorts it last.
 */
public class ReaderBackAction implements Serializable {
    private static final long EXIT_ID = -1;

    private final long id;
    private final long accountId;
    private final long bookId;
    private final long timestamp;
    private final String position;
    private final String summary;

    public ReaderBackAction(long id, long accountId, long bookId, long timestamp, String position, String summary) {
        this.id = id;
        this.accountId = accountId;
        this.bookId = bookId;
        this.timestamp = timestamp;
        this.position = position;
        this.summary = summary;
    }

    /**
     * An entry not stored yet, so it has no id.
     */
    public ReaderBackAction(long accountId, long bookId, long timestamp, String position, String summary) {
        this(EXIT_ID, accountId, bookId, timestamp, position, summary);
    }

    public static ReaderBackAction defaultAction() {
        return new ReaderBackAction(EXIT_ID, 0, 0, 0, null, null);
    }

    public static boolean isExit(ReaderBackAction action) {
        return action.id == EXIT_ID && action.position == null;
    }

    public long getId() {
        return id;
    }

    public long getAccountId() {
        return accountId;
    }

    public long getBookId() {
        return bookId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getPosition() {
        return position;
    }

    public String getSummary() {
        return summary;
    }
}
