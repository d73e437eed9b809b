/*
 * Maps download records between DownloadModel objects and rows of the downloads content provider,
 * and wraps the ContentResolver calls that read and change them. Writes go through
 * mapToContentValues and reads go through mapFromCursor, so an error id of -1 is stored as SQL
 * NULL and read back as -1. Lookups by user and node load every row through getDownloadsList and
 * filter in memory, not in the query. insertOrUpdate runs such a lookup first to choose between
 * updating the matched row and inserting a new one.
 */
package com.evderio.ebookreader.clouds.ebookscom.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evderio.ebookreader.clouds.ebookscom.db.accessobjects.DownloadsAccessObject;
import com.evderio.ebookreader.clouds.models.DownloadModel;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.models.DownloadingState;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class DownloadsContract {

  public static final Uri CONTENT_URI = DownloadsAccessObject.CONTENT_URI;

  public interface Downloads extends BaseColumns {

  }

  /**
   * _ID is only put when the model's id is zero or more, so a model with id -1 is written without
   * an _ID value.
   */
  public static ContentValues mapToContentValues(DownloadModel object) {
    final ContentValues values = new ContentValues();

    if(object.getId() > -1) {
      values.put(Downloads._ID, object.getId());
    }
    values.put("cloud_user_id", object.getCloudUserId());
    values.put("fs_provider_id", object.getFsProviderIdentifier());
    values.put("fs_node", object.getFsNode());
    values.put("added_at", object.getAddedAt());
    values.put("state", object.getState().getId());
    values.put("notification_id", object.getNotificationId());
    // -1 means no error
    if(object.getErrorId() != -1L) {
      values.put("error", object.getErrorId());
    } else {
      values.putNull("error");
    }

    return values;
  }

  /**
   * Each field is set only when its column is present, since getColumnIndex gives -1 for a missing
   * column; a projection without "state", for example, leaves the state unset.
   */
  public static DownloadModel mapFromCursor(Cursor cursor) {
    final DownloadModel result = new DownloadModel();

    final int COL__ID = cursor.getColumnIndex(Downloads._ID);
    final int COL_CLOUD_USER_ID = cursor.getColumnIndex("cloud_user_id");
    final int COL_FS_PROVIDER_ID = cursor.getColumnIndex("fs_provider_id");
    final int COL_FS_NODE = cursor.getColumnIndex("fs_node");
    final int COL_STATE = cursor.getColumnIndex("state");
    final int COL_ERROR = cursor.getColumnIndex("error");
    final int COL_ADDED_AT = cursor.getColumnIndex("added_at");
    final int COL_NOTIFICATION_ID = cursor.getColumnIndex("notification_id");

    if(COL__ID >= 0) {
      result.setId(cursor.getLong(COL__ID));
    }
    if(COL_CLOUD_USER_ID >= 0) {
      result.setCloudUserId(cursor.getLong(COL_CLOUD_USER_ID));
    }
    if(COL_FS_PROVIDER_ID >= 0) {
      result.setFsProviderIdentifier(cursor.getString(COL_FS_PROVIDER_ID));
    }
    if(COL_FS_NODE >= 0) {
      result.setFsNode(cursor.getString(COL_FS_NODE));
    }
    if(COL_STATE >= 0) {
      result.setState(DownloadingState.getById(cursor.getInt(COL_STATE)));
    }
    if(COL_ERROR >= 0) {
      // A NULL error becomes -1 again, mirroring mapToContentValues, so a model saved with errorId
      // -1 reads back as -1.
      result.setErrorId(cursor.isNull(COL_ERROR) ? -1 : cursor.getInt(COL_ERROR));
    }
    if(COL_ADDED_AT >= 0) {
      result.setAddedAt(cursor.getLong(COL_ADDED_AT));
    }
    if(COL_NOTIFICATION_ID >= 0) {
      result.setNotificationId(cursor.getInt(COL_NOTIFICATION_ID));
    }

    return result;
  }

  /**
   * A row with the same cloud user id and an fs_node equal ignoring case is updated through its
   * own _ID; otherwise a new row is inserted.
   */
  public static void insertOrUpdate(Context context, DownloadModel downloadModel) {
    final Optional<DownloadModel> download =
      getDownloadItem(context, downloadModel.getCloudUserId(), downloadModel.getFsNode());
    download.ifPresentOrElse(
      download1 -> context.getContentResolver().update(
        CONTENT_URI,
        DownloadsContract.mapToContentValues(downloadModel),
        Downloads._ID + " = ?",
        new String[]{ String.valueOf(download1.getId()) }
      ),
      () -> context.getContentResolver().insert(CONTENT_URI, DownloadsContract.mapToContentValues(downloadModel))
    );
  }

  /**
   * The provider identifier is passed as a string argument, so the filtering happens in the query
   * itself.
   */
  public static List<DownloadModel> getDownloadsList(Context context, FSProvider fsProvider) {
    return IterableCursor.query(
        context.getContentResolver(),
        CONTENT_URI,
        null,
        "fs_provider_id" + " = ?",
        new String[]{ String.valueOf(fsProvider.getIdentifier()) }
        )
        .cursorStream()
        .map(DownloadsContract::mapFromCursor)
        .collect(Collectors.toList());
  }

  public static List<DownloadModel> getDownloadsList(Context context) {
    return IterableCursor.query(context.getContentResolver(), CONTENT_URI)
        .cursorStream()
        .map(DownloadsContract::mapFromCursor)
        .collect(Collectors.toList());
  }

  /**
   * Every row is loaded and the first one whose user id equals userId and whose fs_node equals
   * fsNode ignoring case is returned; a null fsNode becomes the text "null" through
   * String.valueOf.
   */
  public static Optional<DownloadModel> getDownloadItem(
      Context context, long userId, String fsNode) {
    final List<DownloadModel> list = getDownloadsList(context);
    return StreamSupport.stream(list)
        .filter(e -> e.getCloudUserId() == userId &&
                     String.valueOf(fsNode).equalsIgnoreCase(e.getFsNode())
        )
        .findFirst();
  }

  public static List<DownloadModel> getDownloadItems(
    Context context, long userId) {
    final List<DownloadModel> list = getDownloadsList(context);
    return StreamSupport.stream(list)
      .filter(e -> e.getCloudUserId() == userId)
      .collect(Collectors.toList());
  }

  /**
   * Empty when no row matches or when the stored notification id is -1.
   */
  public static Optional<Integer> getDownloadItemNotificationId(
      Context context, long userId, String fsNode) {
    return getDownloadItem(context, userId, fsNode)
        .map(DownloadModel::getNotificationId)
        .filter(notId -> notId != -1L);
  }

  /**
   * Deletes rows with this fs_node whose cloud_user_id is either userId or 1; the fs_node match
   * runs in the provider query, not through the in-memory case-insensitive filter.
   */
  public static void delete(Context context, long userId, String fsNode) {
    context.getContentResolver().delete(CONTENT_URI,
        " (" +
        "cloud_user_id" + " = ? " +
        "OR " + "cloud_user_id" + " = ?" +
        ") " +
        " AND " +
        "fs_node" + " = ?",
      new String[]{String.valueOf(userId), String.valueOf(1L), String.valueOf(fsNode)});
  }

  /**
   * Only the state column is changed, for rows whose fs_node matches the book id's string form.
   */
  public static void setState(
    Context context, EbooksComBook.Id bookId, DownloadingState state) {
    context.getContentResolver()
      .update(CONTENT_URI,
        UtilsDb.valuesBuilder()
        .put("state", state.getId())
        .build(),
        UtilsDb.whereId("fs_node"),
        new String[]{bookId.asString()});
  }
}
