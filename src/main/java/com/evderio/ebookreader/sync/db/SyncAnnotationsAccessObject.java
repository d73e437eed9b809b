/*
 * Defines the SyncAnnotations table behind the sync annotations content URI, which pairs a local
 * annotation row with its server sync id, its book and its pending sync state. The provider's base
 * class routes inserts here, and they replace rather than plain-insert. The base class calls
 * onCreate on a fresh database and onUpgrade on an older one.
 */
package com.evderio.ebookreader.sync.db;

import android.content.ContentValues;
import android.net.Uri;

import com.evderio.ebookreader.db.models.SyncAnnotation;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.DatabaseContentProviderAccessObject;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class SyncAnnotationsAccessObject extends SimpleContentProviderAccessObject {

    /**
     * Uses the same path string that is passed to the superclass constructor below;
     * SyncAnnotationsContract reads and writes through this URI.
     */
    public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/sync/annotations");

    public SyncAnnotationsAccessObject() {
        super("SyncAnnotations", "sync/annotations", "vnd.com.ebooks.ebookreader.cursor.dir/sync_annotations");
    }

    /**
     * sync_state stores enum ordinals, so reordering the SyncAnnotation.SyncState constants would
     * change the meaning of stored rows; new rows start as UNCHANGED.
     */
    private void createTable(SQLiteDatabase db) {
        UtilsDb.createTable(db, "SyncAnnotations",
                UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKeyAutoIncrement()),
                UtilsDb.newColumn("sync_id", " TEXT"),
                UtilsDb.newColumnWithConstraints("annotation_id", " INTEGER", UtilsDb.SqlConstraints.notNull(), UtilsDb.SqlConstraints.referencesNoAction("Annotations", "_id")),
                UtilsDb.newColumn("book_id", " INTEGER"),
                UtilsDb.newColumnWithConstraints("sync_state", " INTEGER", UtilsDb.SqlConstraints.notNull(), UtilsDb.SqlConstraints.defaultInt(SyncAnnotation.SyncState.UNCHANGED.ordinal())),
                UtilsDb.newColumnWithConstraints("created_at", " INTEGER", UtilsDb.SqlConstraints.notNull(), UtilsDb.SqlConstraints.defaultText("CURRENT_TIMESTAMP")),
                UtilsDb.newColumnWithConstraint("updated_at", " INTEGER", UtilsDb.SqlConstraints.defaultInt(0)));
    }

    /**
     * Because SQLite REPLACE deletes the conflicting row before inserting, columns missing from
     * values, such as created_at, fall back to their defaults.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // REPLACE so that an existing row with the same id is overwritten
        return DatabaseContentProviderAccessObject.appendId(uri, getDatabase().replace(getTableName(), null, values));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        // Databases from before version 3 either lack the table or have it without book_id, so one
        // of the two branches brings them to the layout that onCreate builds.
        if (oldVersion < 3) {
            if (!UtilsDb.tableExists(db, "SyncAnnotations")) {
                createTable(db);
            } else {
                UtilsDb.addColumn(db, "SyncAnnotations", UtilsDb.newColumn("book_id", " INTEGER"));
            }
        }
    }
}
