package com.evderio.ebookreader.clouds.ebookscom.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.sqlcipher.database.SQLiteDatabase;

/*
Table Downloads
Cloud user ID:      cloud_user_id INTEGER      - cloud user ID
FS Provider UID:    fs_provider_id TEXT        - UID of the cloud provider
FS Node:            fs_node TEXT               - node being fetched
Start time:         added_at INTEGER           - the time when this was added
Notification ID:    notification_id INTEGER    - ID of the notification related to this download
State:              state INTEGER              - the state of the download
Error ID:           error INTEGER              - ID of error that happened while downloading or processing the book.
*/
public class DownloadsAccessObject extends SimpleContentProviderAccessObject
{
    public static final Uri CONTENT_URI = Uri.parse("content://com.evderio.ebookreader.provider/downloads");

    private static final String TABLE_NAME = "Downloads";

    public DownloadsAccessObject()
    {
        // The path segment is the same as the last segment of CONTENT_URI.
        super(TABLE_NAME, "downloads", "vnd.com.ebooks.ebookreader.cursor.dir/downloads");
    }

    @Override
    public void dbCreate(SQLiteDatabase db)
    {
        createTable(db);
    }

    @Override
    public void dbUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only databases older than version 7 get the table created here; from version 7 on the
        // table is expected to exist already.
        if (oldVersion < 7) createTable(db);
    }

    private void createTable(SQLiteDatabase db)
    {
        // The columns follow the layout in the comment above, with _id as the primary key.
        UtilsDb.createTable(db, TABLE_NAME
                , UtilsDb.column("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKey())
                , UtilsDb.column("cloud_user_id", " INTEGER")
                , UtilsDb.column("fs_provider_id", " TEXT")
                , UtilsDb.column("fs_node", " TEXT")
                , UtilsDb.column("added_at", " INTEGER")
                , UtilsDb.column("notification_id", " INTEGER")
                , UtilsDb.column("state", " INTEGER")
                , UtilsDb.column("error", " INTEGER")
        );
    }
}
