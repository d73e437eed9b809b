/*
 * A getter and setter model of a saved place in a book. No method checks or derives anything, so
 * each getter returns exactly what a constructor or setter last stored.
 */
package com.evderio.ebookreader.db.models;

/**
 * One row of BackActions: a place (text cursor) of a book that an account can go back to, with
 * the summary shown for it. The no-arg constructor leaves id -1, other numbers 0 and strings null.
 */
public class BackAction {
    /**
     * -1 marks an object without a row id; setId is the only way to change it.
     */
    private long id = -1;
    private long accountId;
    private long bookId;
    private long createdAt;
    private long revision;
    private long position;
    private String summary;
    private String textCursor;


    public BackAction() {
    }

    /**
     * Leaves id at -1 and revision and position at 0. textCursor and summary are stored as given,
     * null included.
     */
    public BackAction(long accountId, long bookId, long createdAt, String textCursor, String summary) {
        this.accountId = accountId;
        this.bookId = bookId;
        this.createdAt = createdAt;
        this.textCursor = textCursor;
        this.summary = summary;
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

    public long getCreatedAt() {
        return createdAt;
    }

    public long getRevision() {
        return revision;
    }

    public long getPosition() {
        return position;
    }

    public String getSummary() {
        return summary;
    }

    public String getTextCursor() {
        return textCursor;
    }

    public void setId(long id) {
        this.id = id;
    }


    /**
     * There is no setter for accountId, so only the five-argument constructor sets it; an object
     * built with the no-arg constructor keeps accountId 0.
     */
    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTextCursor(String textCursor) {
        this.textCursor = textCursor;
    }

}
