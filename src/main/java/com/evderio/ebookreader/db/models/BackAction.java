package com.evderio.ebookreader.db.models;

/**
 * The no-arg constructor leaves numbers 0 and strings null. type and data are free-form strings.
 */
public class BackAction {
    private long bookId;
    private long timestamp;
    private long revision;
    private long position;
    private String data;
    private String type;


    public BackAction() {
    }

    /**
     * position is not set here and stays 0 until setPosition is called.
     */
    public BackAction(long bookId, long timestamp, long revision, String type, String data) {
        this.bookId = bookId;
        this.timestamp = timestamp;
        this.revision = revision;
        this.type = type;
        this.data = data;
    }

    public long getBookId() {
        return bookId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getRevision() {
        return revision;
    }

    public long getPosition() {
        return position;
    }

    public String getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setType(String type) {
        this.type = type;
    }

}
