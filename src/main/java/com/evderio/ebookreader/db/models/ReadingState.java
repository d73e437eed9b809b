package com.evderio.ebookreader.db.models;

import java.util.Date;

public class ReadingState {
    public long id;
    public long bookId;
    public long serverId;
    public int pageIndex;
    public int pageCount;
    public Date updatedAt;
    public int revision;
    public String location;
    public int flags;
    public boolean isDirty;

    /**
     * -1 ids mean unassigned. updatedAt starts at epoch. location is empty rather than null.
     */
    public ReadingState() {
        id = -1;
        bookId = -1;
        serverId = -1;
        pageIndex = 0;
        pageCount = 0;
        updatedAt = new Date(0);
        revision = 0;
        location = "";
        flags = 0;
        isDirty = false;
    }
}
