/*
 * Download status constants, each tied to a long id for storage.
 */
package com.evderio.ebookreader.db.models;

public enum DownloadingState {

    DEFAULT(0L),
    DOWNLOADING(1L),
    DOWNLOADED(2L),
    ERROR(3L);

    private long id;

    DownloadingState(long id) {
        this.id = id;
    }

    public long getId() {
        return this.id;
    }

    /**
     * Any unmatched id, such as 7, falls back to DEFAULT rather than failing.
     */
    public static DownloadingState getById(long id) {
        for (DownloadingState state : DownloadingState.values()) {
            if (state.getId() == id)
                return state;
        }
        return DownloadingState.DEFAULT;
    }

}
