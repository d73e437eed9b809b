/*
 * Keeps a persistent queue of file-system nodes in the get-books table through the content
 * resolver. Each row is either QUERIED, meaning waiting, or ERROR, meaning it failed with a
 * reason. pushNode adds a queued row. popNode reads the queued row with the smallest added_at but
 * does not delete it, so a caller finishes with doneNode, errorNode or cancelNode, each of which
 * deletes the node's queued rows. errorNode swaps them for an error row. cancelNode swaps them for
 * a single queued row flagged as canceled.
 */
package com.evderio.ebookreader.db.contracts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evderio.ebookreader.db.accessobjects.GetBooksAccessObject;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.util.List;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

public class GetBooksContract
{
    public interface GetBooks extends BaseColumns { }

    public static final Uri CONTENT_URI = GetBooksAccessObject.CONTENT_URI;

    /**
     * Types are stored as ordinals, so reordering the Type constants would change what existing
     * rows mean.
     */
    private static final String WHERE_QUERIED = "type=" + Type.QUERIED.ordinal();
    private static final String WHERE_NODE_AND_QUERIED = "fs_node=? AND " + WHERE_QUERIED;

    private static final String WHERE_ERROR = "type=" + Type.ERROR.ordinal();
    private static final String WHERE_NODE_AND_ERROR = "fs_node=? AND " + WHERE_ERROR;

    private static final String[] PROJECTION_REASON = new String[] {"reason"};

    /**
     * A missing or null type or reason falls back to ordinal 0, which is QUERIED and UNKNOWN. Any
     * nonzero canceled value reads as true.
     */
    public static NodeRecord mapFromCursor(Cursor cursor)
    {
        return new NodeRecord(
                IterableCursor.getString(cursor, "fs_node"),
                IterableCursor.getLong(cursor, "added_at"),
                Type.byOrdinal(IterableCursor.getIntOrDefault(cursor, "type", 0)),
                ErrorReason.byOrdinal(IterableCursor.getIntOrDefault(cursor, "reason", 0)),
                IterableCursor.getInt(cursor, "canceled") != 0
        );
    }

    public static void clear(Context context)
    {
        context.getContentResolver().delete(CONTENT_URI, null, null);
    }

    /**
     * Time 0 is below every currentTimeMillis value, so in the added_at ascending order used by
     * popNode, this node comes before normally pushed ones. NodeRecord.isPrioritized checks for
     * exactly 0.
     */
    public static void pushPrioritizedNode(Context context, String fsNode)
    {
        pushNode(context, fsNode, 0);
    }

    public static void pushNode(Context context, String fsNode)
    {
        pushNode(context, fsNode, System.currentTimeMillis());
    }

    private static void pushNode(Context context, String fsNode, long time)
    {
        ContentValues values = new ContentValues();
        values.put("fs_node", fsNode);
        values.put("added_at", time);
        values.put("type", Type.QUERIED.ordinal());

        context.getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * Returns null when no queued row exists. The row stays in the table, and the cursor is closed
     * after mapping.
     */
    public static NodeRecord popNode(Context context)
    {
        NodeRecord result = null;
        Cursor c = IterableCursor.queryWhereSorted(context, CONTENT_URI, null, WHERE_QUERIED, null, "added_at")
                .toObservable()
                .firstOrDefault(null).toBlocking().first();
        if (c != null)
        {
            result = mapFromCursor(c);
            c.close();
        }
        return result;
    }

    /**
     * Deletes only queued rows for the node and returns how many were removed. Error rows are
     * kept.
     */
    public static int doneNode(Context context, String fsNode)
    {
        return context.getContentResolver().delete(CONTENT_URI, WHERE_NODE_AND_QUERIED, new String[] { fsNode });
    }

    /**
     * Looks only at queued rows. The result is empty when the node is not waiting, even if it has
     * an error row.
     */
    public static Optional<NodeRecord> getNode(Context context, String fsNode)
    {
        return IterableCursor.queryWhereSorted(context.getContentResolver(), CONTENT_URI, null, WHERE_NODE_AND_QUERIED, new String[]{ fsNode }, null)
                .streamCursors()
                .<NodeRecord>map(cursor -> mapFromCursor(cursor))
                .findFirst();
    }

    /**
     * The inserted error row has no added_at. Earlier error rows for the same node are not
     * removed, so repeated calls add more than one.
     */
    public static void errorNode(Context context, String fsNode, ErrorReason reason)
    {
        doneNode(context, fsNode);
        ContentValues values = new ContentValues();
        values.put("fs_node", fsNode);
        values.put("type", Type.ERROR.ordinal());
        values.put("reason", reason.ordinal());
        context.getContentResolver().insert(CONTENT_URI, values);
    }

    /**
     * Nothing is inserted when the node had no queued row. If several queued rows were deleted,
     * say 2, only one canceled row replaces them.
     */
    public static void cancelNode(Context context, String node)
    {
        int cnt = doneNode(context, node);
        if (cnt != 0)
        {
            // cancel can remove only nodes currently queued so can safely assume that it was in QUERIED state
            ContentValues values = new ContentValues();
            values.put("fs_node", node);
            values.put("type", Type.QUERIED.ordinal());
            values.put("canceled", 1);
            context.getContentResolver().insert(CONTENT_URI, values);
        }
    }

    public static void cancelNodes(Context context, List<String> nodes)
    {
        StreamSupport.stream(nodes).forEach(s -> cancelNode(context, s));
    }

    public static void deleteAllErrors(Context context)
    {
        context.getContentResolver().delete(CONTENT_URI, WHERE_ERROR, null);
    }

    /**
     * Fetches only id columns, since only the presence of a row matters.
     */
    public static boolean isNodeQueued(Context context, String fsNode)
    {
        return IterableCursor.queryWhereSorted(context, CONTENT_URI, UtilsDb.idColumns, WHERE_NODE_AND_QUERIED, new String[] { fsNode }, "added_at")
                .hasRows();
    }

    /**
     * Returns null when the node has no error row. The stored reason is read as an ordinal.
     */
    public static ErrorReason getNodeError(Context context, String fsNode)
    {
        return IterableCursor.queryWhere(context, CONTENT_URI, PROJECTION_REASON, WHERE_NODE_AND_ERROR, new String[] { fsNode })
                .mapOptional(cursor -> ErrorReason.byOrdinal(cursor.getInt("reason")))
                .orElse(null);
    }

    public static class NoMetaError extends RuntimeException {}

    public enum ErrorReason
    {
        /**
         * Each id currently equals its ordinal. Rows store the ordinal, and byOrdinal indexes the
         * array directly, so an ordinal outside 0 to 9 throws instead of returning null.
         */
        @SuppressWarnings("unused")
        UNKNOWN(0)
        , BOOK_CORRUPTED(1)
        , BOOK_CORRUPTED_STORE(2)
        , NOT_ENOUGH_SPACE(3)
        , ACCOUNT_MISMATCH(4)
        , CANNOT_CREATE_DIRECTORY(5)
        , NO_METADATA(6)
        , NO_INTERNET_CONNECTION(7)
        , NOT_ALLOWED_3G(8)
        , CANCELED(9)
        ;

        private static final ErrorReason[] sValues = values();

        private int id;

        ErrorReason(int id)
        {
            this.id = id;
        }

        public int getId()
        {
            return id;
        }

        /**
         * Linear scan over the constants, returning null when no id matches.
         */
        public static ErrorReason byId(long id)
        {
            ErrorReason ret = null;
            for (ErrorReason state : sValues)
            {
                if (state.getId() == id)
                {
                    ret = state;
                    break;
                }
            }
            return ret;
        }

        public static ErrorReason byOrdinal(int ordinal)
        {
            return sValues[ordinal];
        }
    }

    public enum Type
    {
        QUERIED
        , ERROR
        ;

        private static final Type[] sValues = values();

        public static Type byOrdinal(int ordinal)
        {
            return sValues[ordinal];
        }
    }

    /**
     * One row of the table. time is added_at, where 0 marks a prioritized push. error is the
     * stored reason, which is UNKNOWN when none was saved.
     */
    public static class NodeRecord
    {
        public String node;
        public long time;
        public Type type;
        public ErrorReason error;
        public boolean canceled;

        public NodeRecord(String node, long time, Type type, ErrorReason error, boolean canceled)
        {
            this.node = node;
            this.time = time;
            this.type = type;
            this.error = error;
            this.canceled = canceled;
        }

        public boolean isPrioritized()
        {
            return time == 0;
        }

        public boolean isCanceled()
        {
            return canceled;
        }
    }
}
