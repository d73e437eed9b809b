/*
 * Defines the Downloads table, which records downloads with their source node, priority,
 * download-manager id, state and error. onCreate builds the full table. onUpgrade creates the
 * table for databases older than version 7, and adds book_id, priority and dm_id to databases at
 * versions 7 through 9.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class DownloadsAccessObject extends SimpleContentProviderAccessObject
{
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/downloads");

	public DownloadsAccessObject() {
		super("Downloads", "downloads", "vnd.com.ebooks.ebookreader.cursor.dir/downloads");
	}

	private void createTable(SQLiteDatabase db) {
		// When an insert omits them, book_id and dm_id default to -1 and priority defaults to 1.
		UtilsDb.createTable(
				db,
				"Downloads",
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKeyAutoIncrement()),
				UtilsDb.newColumn("cloud_user_id", " INTEGER"),
				UtilsDb.newColumnWithConstraint("book_id", " INTEGER", UtilsDb.SqlConstraints.defaultInt(-1)),
				UtilsDb.newColumn("fs_provider_id", " TEXT"),
				UtilsDb.newColumn("fs_node", " TEXT"),
				UtilsDb.newColumn("added_at", " INTEGER"),
				UtilsDb.newColumnWithConstraint("priority", " INTEGER", UtilsDb.SqlConstraints.defaultInt(1)),
				UtilsDb.newColumn("notification_id", " INTEGER"),
				UtilsDb.newColumnWithConstraint("dm_id", " INTEGER", UtilsDb.SqlConstraints.defaultInt(-1)),
				UtilsDb.newColumn("state", " INTEGER"),
				UtilsDb.newColumn("error", " INTEGER"));
	}

	private void addColumns(SQLiteDatabase db) {
		// These columns carry the same defaults as in createTable, so rows that exist before the
		// upgrade get -1, 1 and -1.
		UtilsDb.addColumn(db, "Downloads", UtilsDb.newColumnWithConstraint("book_id", " INTEGER", UtilsDb.SqlConstraints.defaultInt(-1)));
		UtilsDb.addColumn(db, "Downloads", UtilsDb.newColumnWithConstraint("priority", " INTEGER", UtilsDb.SqlConstraints.defaultInt(1)));
		UtilsDb.addColumn(db, "Downloads", UtilsDb.newColumnWithConstraint("dm_id", " INTEGER", UtilsDb.SqlConstraints.defaultInt(-1)));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Below version 7 the whole table is created, already including the three later columns.
		// The 7–9 branch only adds those columns, so the two branches never run for the same
		// database, and from version 10 on nothing changes.
		if (oldVersion < 7) {
			createTable(db);
		}
		if (oldVersion == 7 || oldVersion == 8 || oldVersion == 9) {
			addColumns(db);
		}
	}
}
