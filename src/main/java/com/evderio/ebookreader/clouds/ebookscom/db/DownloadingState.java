/*
 * Holds a book's download status, as stored in one row of the downloading states table.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

public class DownloadingState {
    /**
     * Download lifecycle values; they are stored in the database by their enum name.
     */
    public enum DownloadingStates {
        READY,
        DOWNLOADING,
        DOWNLOADED,
        ERROR;

        /**
         * A null stored value maps to READY. Any other string must match an enum name exactly, or
         * valueOf throws IllegalArgumentException.
         */
        public static DownloadingStates byName(String state) {
            return state == null ? READY : DownloadingStates.valueOf(state);
        }
    }

    private long id;
    private EbooksComBook.Id uniqueId;
    private DownloadingStates state;
    private String error;

    public DownloadingState() { }

    /**
     * Used for rows that are not yet inserted: id keeps its default of 0 until the database
     * assigns one.
     */
    public DownloadingState(EbooksComBook.Id uniqueId, DownloadingStates state, String error) {
        this.uniqueId = uniqueId;
        this.state = state;
        this.error = error;
    }

    public DownloadingState(long id, EbooksComBook.Id uniqueId, DownloadingStates state, String error) {
        this.id = id;
        this.uniqueId = uniqueId;
        this.state = state;
        this.error = error;
    }

    public EbooksComBook.Id getUniqueId() {
        return uniqueId;
    }

    public DownloadingStates getState() {
        return state;
    }

    public String getError() {
        return error;
    }
}
