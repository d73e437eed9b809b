/*
 * A sync-time annotation record with id, text, owning book, local id, state and dates. The
 * constructor starts the ids at -1, the dates and text at null, and the state at UNCHANGED.
 */
package com.evderio.ebookreader.db.models;

import java.util.Date;

/**
 * Annotation model object to use when syncing.
 */
public class SyncAnnotation {

    public enum SyncState {
        UNKNOWN,
        UNCHANGED,
        DELETED,
        CREATED;

        private static final SyncState[] allValues = values();

        /**
         * Maps a stored ordinal back to a state; for example, 2 gives DELETED. Any value outside 0
         * to 3 throws ArrayIndexOutOfBoundsException.
         */
        public static SyncState fromOrdinal(int n) {
            return allValues[n];
        }
    }

    public long id;
    public String text;
    public long bookId;
    public long localId;
    public SyncState syncState;
    public Date createdAt;
    public Date updatedAt;

    public SyncAnnotation() {
        id = -1;
        text = null;
        bookId = -1;
        localId = -1;
        syncState = SyncState.UNCHANGED;
        createdAt = null;
        updatedAt = null;
    }

}
