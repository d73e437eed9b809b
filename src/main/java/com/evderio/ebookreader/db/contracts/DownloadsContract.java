/*
 * Stores download records through a content resolver and converts them to and from DownloadModel.
 * Most writes key on the fs_node column: queuing inserts or updates a row in QUERIED state,
 * setNotificationId moves it to DOWNLOADING, setCompleted to DOWNLOADED with its book id, and
 * setError or a cancel to ERROR with an ErrorReason code. Reads return the first match as an
 * Optional or all matches as a list, each row passing through fromCursor, whose column-to-field
 * pairing toContentValues mirrors. The error column holds ErrorReason codes, which getErrorReason
 * reads back by ordinal.
 */
package com.evderio.ebookreader.db.contracts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.db.accessobjects.DownloadsAccessObject;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.util.Arrays;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.functions.Action0;
import rx.functions.Action1;

public class DownloadsContract {
    /**
     * State codes are concatenated into the SQL text, so the node selections need only the fs_node
     * argument.
     */
    private static final String queriedSelection = Downloads.state + "=" + DownloadModel.DownloadingState.QUERIED.getCode();
    private static final String queriedNodeSelection = Downloads.fsNode + "=? AND " + queriedSelection;

    private static final String errorSelection = Downloads.state + "=" + DownloadModel.DownloadingState.ERROR.getCode();
    private static final String errorNodeSelection = Downloads.fsNode + "=? AND " + errorSelection;

    public final static Uri uri = DownloadsAccessObject.contentUri;

    /**
     * Every matching row goes through fromCursor; no match gives an empty list.
     */
    public static List<DownloadModel> getDownloadsByUser(Context context, long userId) {
        return IterableCursor.queryWhere(context.getContentResolver(), uri, null, Downloads.cloudUserId + "=?",
                new String[] {String.valueOf(userId)})
                .streamCursors()
                .map(DownloadsContract::fromCursor)
                .collect(Collectors.toList());
    }

    public static List<DownloadModel> getByProvider(Context context, String fsProviderId) {
        return IterableCursor.queryWhere(context.getContentResolver(), uri, null, Downloads.fsProviderId + " = ?",
                new String[] {String.valueOf(fsProviderId)})
                .streamCursors()
                .map(DownloadsContract::fromCursor)
                .collect(Collectors.toList());
    }

    /**
     * Matches on the book_id column and maps only the first row, giving an empty Optional when
     * none matches.
     */
    public static Optional<DownloadModel> findByBook(Context context, long bookId) {
        return IterableCursor.queryWhere(context, uri, null, Downloads.bookId + "=?",
                new String[] {String.valueOf(bookId)})
                .mapFirst(DownloadsContract::readModelByBook);
    }

    private static DownloadModel readModelByBook(IterableCursor it) {
        return fromCursor(it.getCursor());
    }

    /**
     * The same as findByNode.
     */
    public static Optional<DownloadModel> findByNodeId(Context context, String fsNode) {
        return findByNode(context, fsNode);
    }

    /**
     * Only the first row with this fs_node is mapped.
     */
    public static Optional<DownloadModel> findByNode(Context context, String fsNode) {
        return IterableCursor.queryWhere(context, uri, null, Downloads.fsNode + " =? ",
                new String[] {String.valueOf(fsNode)})
                .mapFirst(DownloadsContract::readModelByNode);
    }

    private static DownloadModel readModelByNode(IterableCursor it) {
        return fromCursor(it.getCursor());
    }

    /**
     * The notification id sits in the model's errorCode field, filled from notification_id by
     * fromCursor. A value of -1, or no row, gives an empty Optional.
     */
    public static Optional<Integer> findNotificationId(Context context, String fsNode) {
        return findByNode(context, fsNode)
                .map(DownloadModel::getErrorCode)
                .filter(DownloadsContract::hasNotificationId);
    }

    private static boolean hasNotificationId(Integer it) {
        return it != -1;
    }

    /**
     * The downloads of one account in the given state: see getDownloadsByUsersAndState.
     */
    public static List<DownloadModel> findByState(Context context, DownloadModel.DownloadingState state, long cloudUserId) {
        return getDownloadsByUsersAndState(context, state, cloudUserId);
    }

    /**
     * The user ids are joined into the SQL text and only the state is bound: ids 3 and 8 give
     * "cloud_user_id IN (3,8) AND state=?". Rows come oldest added_at first.
     */
    public static List<DownloadModel> getDownloadsByUsersAndState(Context context,
            DownloadModel.DownloadingState state, Long... cloudUserId) {
        return IterableCursor.queryWhereSorted(context, uri, null,
                Downloads.cloudUserId + " IN (" + TextUtils.join(",", Arrays.asList(cloudUserId)) + ") AND "
                + Downloads.state + "=?",
                new String[] {String.valueOf(state.code)}, Downloads.addedAt + " ASC")
                .streamCursors()
                .map(DownloadsContract::fromCursor)
                .collect(Collectors.toList());
    }

    /**
     * Looks only at a row for this node in ERROR state and returns null when there is none.
     */
    public static ErrorReason getErrorReason(Context context, String fsNode) {
        return IterableCursor.queryWhere(context, uri, new String[] {Downloads.error}, errorNodeSelection,
                new String[] {fsNode})
                .mapFirst(DownloadsContract::readErrorReason)
                .orElse(null);
    }

    private static ErrorReason readErrorReason(IterableCursor it) {
        final int error = it.getInt(Downloads.error);
        // Reads the stored code as an ordinal, which works because each ErrorReason code equals
        // its declaration position.
        return ErrorReason.fromOrdinal(error);
    }

    /**
     * Pairs columns with fields as follows: _id to serverId, cloud_user_id to bookId, book_id to
     * chunkSize, fs_provider_id to filePath, fs_node to url, state to state, error to totalBytes,
     * added_at to bytesDownloaded, priority to createdAt, notification_id to errorCode and dm_id
     * to finishedAt. A column absent from the projection leaves its field at the model's default.
     */
    public static DownloadModel fromCursor(Cursor cursor) {
        final DownloadModel downloading = new DownloadModel();

        final int idIndex = cursor.getColumnIndex(Downloads._ID);
        final int userIdIndex = cursor.getColumnIndex(Downloads.cloudUserId);
        final int bookIdIndex = cursor.getColumnIndex(Downloads.bookId);
        final int fsProviderIdIndex = cursor.getColumnIndex(Downloads.fsProviderId);
        final int fsNodeIndex = cursor.getColumnIndex(Downloads.fsNode);
        final int stateIndex = cursor.getColumnIndex(Downloads.state);
        final int errorIndex = cursor.getColumnIndex(Downloads.error);
        final int addedIndex = cursor.getColumnIndex(Downloads.addedAt);
        final int priorityIndex = cursor.getColumnIndex(Downloads.priority);
        final int notIdIndex = cursor.getColumnIndex(Downloads.notificationId);
        final int downloadManagerIdIndex = cursor.getColumnIndex(Downloads.downloadManagerId);

        if (idIndex >= 0)
            downloading.setServerId(cursor.getLong(idIndex));

        if (userIdIndex >= 0)
            downloading.setBookId(cursor.getLong(userIdIndex));

        if (bookIdIndex >= 0)
            downloading.setChunkSize(cursor.getLong(bookIdIndex));

        if (fsProviderIdIndex >= 0)
            downloading.setFilePath(cursor.getString(fsProviderIdIndex));

        if (fsNodeIndex >= 0)
            downloading.setUrl(cursor.getString(fsNodeIndex));

        if (stateIndex >= 0)
            downloading.setState(DownloadModel.DownloadingState.fromCode(cursor.getInt(stateIndex)));

        if (errorIndex >= 0)
            downloading.setTotalBytes(cursor.getInt(errorIndex));

        if (addedIndex >= 0)
            downloading.setBytesDownloaded(cursor.getLong(addedIndex));

        if (priorityIndex >= 0)
            downloading.setCreatedAt(cursor.getLong(priorityIndex));

        if (notIdIndex >=0)
            downloading.setErrorCode(cursor.getInt(notIdIndex));

        if (downloadManagerIdIndex >=0)
            downloading.setFinishedAt(cursor.getLong(downloadManagerIdIndex));

        return downloading;
    }

    /**
     * Writes the fields back under the same pairing as fromCursor, with createdAt going to both
     * added_at and priority. _id is included only when serverId is above -1, error only when
     * totalBytes is not -1, and dm_id is not written here.
     */
    private static ContentValues toContentValues(DownloadModel model) {
        final ContentValues values = new ContentValues();

        if (model.getServerId() > -1)
            values.put(Downloads._ID, model.getServerId());

        values.put(Downloads.cloudUserId, model.getBookId());
        values.put(Downloads.bookId, model.getChunkSize());
        values.put(Downloads.fsProviderId, model.getFilePath());
        values.put(Downloads.fsNode, model.getUrl());
        values.put(Downloads.addedAt, model.getCreatedAt());
        values.put(Downloads.priority, model.getCreatedAt());
        values.put(Downloads.state, (long) model.getState().getCode());
        values.put(Downloads.notificationId, model.getErrorCode());

        if (model.getTotalBytes() != -1)
            values.put(Downloads.error, (long) model.getTotalBytes());

        return values;
    }

    /**
     * Uses the current time for added_at and priority, so the download sorts after those queued
     * earlier.
     */
    public static void queueDownload(Context context, long cloudUserId, String fsNode, String fsProviderId) {
        queueDownloadAt(context, cloudUserId, fsNode, fsProviderId, System.currentTimeMillis());
    }

    /**
     * Queues a download under the argument order of the scheduler: see queueDownload.
     */
    public static void schedule(Context context, long cloudUserId, String fsProviderId, String fsNode) {
        // Takes the provider id before the node and passes them on in the order queueDownload
        // expects.
        queueDownload(context, cloudUserId, fsNode, fsProviderId);
    }

    /**
     * Uses 0 for added_at and priority, so in the ascending added_at order of
     * getDownloadsByUsersAndState this download comes before any queued with a clock time. The
     * optional callback runs after the write.
     */
    public static void schedulePrioritized(Context context, long cloudUserId, String fsProviderId, String fsNode, @Nullable Action0 action) {
        queueDownloadModel(context, cloudUserId, fsNode, fsProviderId, 0, action);
    }

    private static void queueDownloadAt(Context context, long cloudUserId, String fsNode, String fsProviderId, long addedAt) {
        queueDownloadModel(context, cloudUserId, fsNode, fsProviderId, addedAt, null);
    }

    /**
     * Every queued download starts in QUERIED state, whether the row is new or updated.
     */
    private static void queueDownloadModel(Context context, long cloudUserId, String fsNode,
                                           String fsProviderId, long addedAt, @Nullable Action0 callback) {
        final DownloadModel downloading = new DownloadModel(cloudUserId, fsProviderId, fsNode);
        downloading.setCreatedAt(addedAt);
        downloading.setState(DownloadModel.DownloadingState.QUERIED);
        saveDownload(context, downloading, callback);
    }

    /**
     * The only method that writes dm_id; it updates every row with this node.
     */
    public static void setDownloadManagerId(Context context, String fsNode, long downloadManagerId) {
        context.getContentResolver().update(uri, UtilsDb.contentValues()
                .putLong(Downloads.downloadManagerId, downloadManagerId)
                .build(), Downloads.fsNode + "=?", new String[] {fsNode});
    }

    /**
     * Stores the reason's code, not its ordinal, and marks the row ERROR.
     */
    public static void setError(Context context, String fsNode, ErrorReason errorReason) {
        context.getContentResolver().update(uri, UtilsDb.contentValues()
                .putLong(Downloads.state, (long) DownloadModel.DownloadingState.ERROR.getCode())
                .putInt(Downloads.error, errorReason.getCode())
                .build(), Downloads.fsNode + "=?", new String[] {fsNode});
    }

    public static void setCompleted(Context context, String fsNode, long bookId) {
        context.getContentResolver().update(uri, UtilsDb.contentValues()
                .putLong(Downloads.state, (long) DownloadModel.DownloadingState.DOWNLOADED.getCode())
                .putLong(Downloads.bookId, bookId)
                .build(), Downloads.fsNode + "=?", new String[] {fsNode});
    }

    /**
     * Called when the download starts: the row goes to DOWNLOADING with its notification.
     */
    public static void setNotificationId(Context context, String fsNode, int notificationId) {
        context.getContentResolver().update(uri, UtilsDb.contentValues()
                .putLong(Downloads.state, (long) DownloadModel.DownloadingState.DOWNLOADING.getCode())
                .putInt(Downloads.notificationId, notificationId)
                .build(), Downloads.fsNode + "=?", new String[] {fsNode});
    }

    /**
     * Resets only the state, leaving the error and notification_id values as they were.
     */
    public static void markQueued(Context context, String fsNode) {
        context.getContentResolver().update(uri, UtilsDb.contentValues()
                .putLong(Downloads.state, (long) DownloadModel.DownloadingState.QUERIED.getCode())
                .build(), Downloads.fsNode + "=?", new String[] {fsNode});
    }

    /**
     * The same as cancelDownloads.
     */
    public static void cancel(Context context, List<String> fsNodes) {
        cancelDownloads(context, fsNodes);
    }

    /**
     * Cancels each node on its own through setError with CANCELED, so the rows stay and are marked
     * ERROR.
     */
    public static void cancelDownloads(Context context, List<String> fsNodes) {
        StreamSupport.stream(fsNodes).forEach((node) -> cancelDownload(context, node));
    }

    private static void cancelDownload(Context context, String fsNode) {
        setError(context, fsNode, ErrorReason.CANCELED);
    }

    /**
     * The same as deleteByNode.
     */
    public static void deleteByNodeId(Context context, String fsNode) {
        deleteByNode(context, fsNode);
    }

    /**
     * Deletes every row with this fs_node.
     */
    public static void deleteByNode(Context context, String fsNode) {
        context.getContentResolver().delete(uri, Downloads.fsNode + " = ?", new String[] {String.valueOf(fsNode)});
    }

    /**
     * The reading states are deleted even when no download row matches the book.
     */
    public static void removeBookDownload(Context context, long accountId, long bookId, Action1<Integer> onNotificationFound) {
        findByBook(context, bookId)
            .ifPresent(it -> notifyAndDeleteDownload(onNotificationFound, context, it));

        BooksContract.deleteReadingStates(context, bookId, accountId);
    }

    private static void notifyAndDeleteDownload(Action1 onNotificationFound, Context context, DownloadModel it) {
        int notificationId = it.getErrorCode();
        // -1 marks a row without a notification, so the callback is skipped.
        if (notificationId != -1)
            onNotificationFound.call(notificationId);

        deleteByNode(context, it.getUrl());
    }

    /**
     * Counts only rows in QUERIED state, so a node that is downloading, finished or failed gives
     * false.
     */
    public static boolean hasDownload(Context context, String url) {
        return IterableCursor.queryWhere(context, uri, UtilsDb.idColumns, queriedNodeSelection,
                new String[] {url})
                .hasRows();
    }

    /**
     * Upserts by node: a row with the model's url as fs_node is updated, otherwise a new row is
     * inserted. The callback, if given, runs after either write.
     */
    private static void saveDownload(final Context context, final DownloadModel downloading,
                                     @Nullable Action0 callback) {
        findByNode(context, downloading.getUrl())
                .ifPresentOrElse((it) -> updateExistingDownload(downloading, context, callback, it),
                (() -> insertNewDownload(context, downloading, callback)));
    }

    private static void insertNewDownload(Context context, DownloadModel downloading, @Nullable Action0 callback) {
        context.getContentResolver().insert(uri, toContentValues(downloading));
        if (callback != null) callback.call();
    }

    private static void updateExistingDownload(DownloadModel downloading, Context context,
                                               @Nullable Action0 callback, DownloadModel existedDownload) {
        // Copies the stored notification id into the new model so that the update does not
        // overwrite it; the update targets the existing row by its _id.
        downloading.setErrorCode(existedDownload.getErrorCode());
        context.getContentResolver().update(uri, DownloadsContract.toContentValues(downloading),
                "_id = ?", new String[]{String.valueOf(existedDownload.getServerId())});
        if (callback != null) callback.call();
    }

    public interface Downloads extends BaseColumns {
        String cloudUserId = "cloud_user_id";
        String bookId = "book_id";
        String fsProviderId = "fs_provider_id";
        String fsNode = "fs_node";
        String state = "state";
        // error code
        String error = "error";
        String addedAt = "added_at";
        String priority = "priority";
        String notificationId = "notification_id";
        /**
         * Set only by setDownloadManagerId and read into finishedAt.
         */
        String downloadManagerId = "dm_id";
    }
}
