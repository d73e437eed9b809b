/*
 * Maps between DownloadingState objects and rows of the downloading states content provider, and
 * wraps the ContentResolver calls that read and change them. Rows are keyed by the book's
 * unique_id string, and the state is stored as its enum name. Callers pass a Context so that each
 * operation goes through the provider URI taken from DownloadingStatesAccessObject.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evderio.ebookreader.clouds.ebookscom.db.accessobjects.DownloadingStatesAccessObject;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

public class DownloadingStatesContract {
    public interface DownloadingStateColumns extends BaseColumns { }

    public static final Uri CONTENT_URI = DownloadingStatesAccessObject.CONTENT_URI;

    /**
     * Builds a state from the current cursor row and passes -1 as the fallback _id. The state
     * column goes through byName, so a null state is read as READY.
     */
    public static DownloadingState mapFromCursor(Cursor cursor) {
        return new DownloadingState(
                IterableCursor.getLongOrDefault(cursor, BaseColumns._ID, -1L),
                EbooksComBook.Id.fromString(IterableCursor.getString(cursor, "unique_id")),
                DownloadingState.DownloadingStates.byName(IterableCursor.getString(cursor, "state")),
                IterableCursor.getString(cursor, "error")
        );
    }

    public static void clear(Context context) {
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }

    public static void insert(Context context, DownloadingState state) {
        context.getContentResolver().insert(
                CONTENT_URI,
                UtilsDb.valuesBuilder()
                        .putString("unique_id", state.getUniqueId().toString())
                        .putString("state", state.getState().name())
                        .putString("error", state.getError())
                        .build()
        );
    }

    /**
     * Reads every row and maps each one, stopping at the first whose unique id equals the given
     * one. The cursor is closed before any insert happens. If no row matches, or the table is
     * empty, the state is inserted.
     */
    public static void insertOrIgnore(Context context, DownloadingState state) {
        @SuppressWarnings("resource")
        IterableCursor iterableCursor = IterableCursor.queryAll(context, CONTENT_URI);

        boolean exists = iterableCursor
                .streamCursors()
                .anyMatch(cursor -> {
                    DownloadingState st = mapFromCursor(cursor);
                    return st.getUniqueId().equals(state.getUniqueId());
                });

        iterableCursor.close();

        if (!exists) {
            insert(context, state);
        }
    }

    /**
     * Returns the number of rows removed, which is 0 when no row has this unique id.
     */
    public static int delete(Context context, EbooksComBook.Id uniqueId) {
        return context.getContentResolver().delete(
                CONTENT_URI,
                UtilsDb.columnSelection("unique_id"),
                new String[]{uniqueId.toString()}
        );
    }

    /**
     * Changes only the state column and leaves error as it is. Returns the number of rows updated,
     * so 0 means the book had no row.
     */
    public static int setState(Context context, EbooksComBook.Id uniqueId, DownloadingState.DownloadingStates newState) {
        return context.getContentResolver().update(
                DownloadingStatesAccessObject.CONTENT_URI,
                UtilsDb.valuesBuilder()
                        .putString("state", newState.name())
                        .build(),
                UtilsDb.columnSelection("unique_id"),
                new String[]{uniqueId.toString()}
        );
    }
}
