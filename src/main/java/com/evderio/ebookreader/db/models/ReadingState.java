package com.evderio.ebookreader.db.models;

import java.util.Date;

/**
 * One row of ReadingStates: the reading place of a book for one account (account_id, an Accounts
 * row). location is the text cursor the book opens at (text_cursor).
 */
public class ReadingState {
    public long id;
    public long bookId;
    public long cloudUserId;
    public long serverId;
    public int currentPage;
    public int totalPages;
    public Date accessTime;
    public int accessCount;
    public int version;
    public String location;
    public boolean hasAnnotations;
    public int flags;
    public boolean isDirty;

    /**
     * -1 ids mean unassigned. accessTime starts at epoch. location is empty rather than null.
     */
    public ReadingState() {
        id = -1;
        bookId = -1;
        cloudUserId = -1;
        serverId = -1;
        currentPage = 0;
        totalPages = 0;
        accessTime = new Date(0);
        accessCount = 0;
        version = 0;
        location = "";
        hasAnnotations = false;
        flags = 0;
        isDirty = false;
    }
}
