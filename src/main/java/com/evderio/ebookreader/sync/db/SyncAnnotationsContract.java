/*
 * Reads and writes SyncAnnotations rows through the content resolver, tracking for each local
 * annotation whether it was created, deleted or is unchanged since the last sync. Creating or
 * deleting an annotation locally records a CREATED or DELETED state. queryUnsynced and
 * getAnnotationsForBook collect the rows whose state is not UNCHANGED, and markSynced stores the
 * server id and resets the state so the row drops out of those queries. fromCursor and
 * toContentValues convert between rows and SyncAnnotation, with sync_id held in the model's text
 * field.
 */
package com.evderio.ebookreader.sync.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evderio.ebookreader.db.models.SyncAnnotation;
import com.evderio.ebookreader.utils.UtilsContentProvider;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import java8.util.Optional;

import rx.Observable;

public class SyncAnnotationsContract {

    public static final Uri contentUri = SyncAnnotationsAccessObject.contentUri;

    /**
     * Selects rows whose sync_state ordinal differs from UNCHANGED's, that is, rows with a change
     * still to send.
     */
    private static final String changedSelection = "sync_state" + "<>" + SyncAnnotation.SyncState.UNCHANGED.ordinal();

    /**
     * Matches on annotation_id rather than the row's own _id, so every sync row for that
     * annotation is updated; if no row matches, the table is left unchanged.
     */
    private static void updateSyncState(Context context, long annotationId, SyncAnnotation.SyncState syncState) {
        context.getContentResolver().update(contentUri, UtilsDb.contentValues()
                .putInt("sync_state", syncState.ordinal())
                .build(), "annotation_id" + "=?",  UtilsDb.idArgs(annotationId));
    }

    public static void insertAnnotation(Context context, SyncAnnotation syncAnnotation) {
        context.getContentResolver().insert(contentUri, SyncAnnotationsContract.toContentValues(syncAnnotation));
    }

    /**
     * Deletes by annotation_id, so all sync rows for that local annotation go at once.
     */
    public static void deleteAnnotation(Context context, long annotationId) {
        context.getContentResolver().delete(contentUri, "annotation_id" + "=?", UtilsDb.idArgs(annotationId));
    }

    /**
     * Blocks the calling thread until the cursor has been read. Only changed rows are considered,
     * and an empty list comes back when none belong to the book.
     */
    public static List<SyncAnnotation> getAnnotationsForBook(Context context, long bookId) {
        return queryUnsynced(context).filter(annotation -> matchesBook(bookId, annotation)).toList().toBlocking().single();
    }

    public static Observable<SyncAnnotation> queryUnsynced(Context context) {
        return IterableCursor
            .queryWhere(context, contentUri, null, changedSelection)
            .observeCursors()
            .map(SyncAnnotationsContract::fromCursor);
    }

    /**
     * Returns what IterableCursor.mapOptional yields for the rows carrying this server id, each
     * row mapped through fromCursor.
     */
    public static Optional<SyncAnnotation> findBySyncId(Context context, String syncId) {
        return IterableCursor
                .queryWhere(context, contentUri, null, "sync_id" + "=?", new String[]{syncId})
                .mapOptional(c -> readAnnotation(c));
    }

    /**
     * A row that isn't found yields false, so true means the row exists and is still in the
     * CREATED state.
     */
    public static boolean isCreated(Context context, long annotationId) {
        return IterableCursor.queryById(context, contentUri, null, annotationId)
                .mapOptional(c -> isCreatedState(c))
                .orElse(false);
    }

    private static Boolean matchesBook(long bookId, SyncAnnotation annotation) {
        return annotation.bookId == bookId;
    }

    private static SyncAnnotation readAnnotation(IterableCursor c) {
        return fromCursor(c.getCursor());
    }

    private static Boolean isCreatedState(IterableCursor c) {
        return SyncAnnotation.SyncState.fromOrdinal(c.getInt("sync_state")) == SyncAnnotation.SyncState.CREATED;
    }

    public static SyncAnnotation fromCursor(Cursor c) {
        SyncAnnotation annotation = new SyncAnnotation();

        // Without an _id column the annotation keeps its constructor defaults; each remaining
        // column is read only when the projection includes it.
        int id = c.getColumnIndex("_id");
        if (id >= 0) {
            int syncId = c.getColumnIndex("sync_id");
            int annotationId = c.getColumnIndex("annotation_id");
            int bookId = c.getColumnIndex("book_id");
            int syncState = c.getColumnIndex("sync_state");
            int createdAt = c.getColumnIndex("created_at");
            int updatedAt = c.getColumnIndex("updated_at");

            annotation.id = c.getLong(id);
            // sync_id is carried in the model's text field, matching toContentValues.
            if (syncId >= 0) annotation.text = c.getString(syncId);
            if (annotationId >= 0) annotation.localId = c.getLong(annotationId);
            if (bookId >= 0) annotation.bookId = c.getLong(bookId);
            if (syncState >= 0) annotation.syncState = SyncAnnotation.SyncState.fromOrdinal(c.getInt(syncState));
            // created_at may hold the column's text timestamp default; updated_at is written in
            // milliseconds by toContentValues.
            if (createdAt >= 0) annotation.createdAt = readTimestamp(c, createdAt);
            if (updatedAt >= 0) annotation.updatedAt = new Date(c.getLong(updatedAt));
        }
        return annotation;
    }

    /**
     * A non-text value is taken as epoch milliseconds. Text is parsed as yyyy-MM-dd HH:mm:ss in
     * UTC, and text that fails to parse falls back to reading the value as a number.
     */
    private static Date readTimestamp(Cursor c, int index) {
        if (c.getType(index) != Cursor.FIELD_TYPE_STRING) return new Date(c.getLong(index));
        // A new formatter is built on each call, so no SimpleDateFormat, which is not thread-safe,
        // is shared between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new Date(format.parse(c.getString(index)).getTime());
        } catch (ParseException e) {
            return new Date(c.getLong(index));
        }
    }

    public static ContentValues toContentValues(SyncAnnotation annotation) {
        ContentValues cv = new ContentValues();
        // An id of -1 or below leaves _id out, so AUTOINCREMENT assigns one; a set id makes the
        // provider's REPLACE overwrite that row.
        if (annotation.id > -1) {
            cv.put(BaseColumns._ID, annotation.id);
        }
        // A null text leaves sync_id out, so the inserted or replaced row stores NULL for it.
        if (annotation.text != null) {
            cv.put("sync_id", annotation.text);
        }
        cv.put("annotation_id", annotation.localId);
        cv.put("book_id", annotation.bookId);
        cv.put("sync_state", annotation.syncState.ordinal());
        // updated_at is always set to the current time in milliseconds, whatever the model held.
        cv.put("updated_at", System.currentTimeMillis());
        return cv;
    }

    public interface SyncAnnotations extends BaseColumns {
    }

    /**
     * Records a local annotation as CREATED for its book, passing annotationId to upsertById as
     * the id to match.
     */
    public static void createAnnotation(Context context, long annotationId, long bookId) {
        UtilsContentProvider.upsertById(context,
                SyncAnnotationsContract.contentUri,
                UtilsDb.contentValues()
                        .putLong("annotation_id", annotationId)
                        .putLong("book_id", bookId)
                        .putInt("sync_state", SyncAnnotation.SyncState.CREATED.ordinal())
                        .build(), annotationId);
    }

    public static void markDeleted(Context context, long annotationId) {
        updateSyncState(context, annotationId, SyncAnnotation.SyncState.DELETED);
    }

    /**
     * Storing the server id and resetting to UNCHANGED removes every row of this annotation from
     * queryUnsynced.
     */
    public static void markSynced(Context context, long annotationId, String syncId) {
        context.getContentResolver().update(SyncAnnotationsContract.contentUri, UtilsDb.contentValues()
                        .putString("sync_id", syncId)
                        .putInt("sync_state", SyncAnnotation.SyncState.UNCHANGED.ordinal())
                        .build(),
                "annotation_id" + "=?",
                UtilsDb.idArgs(annotationId));
    }
}
