/*
 * Defines the BackActions table, whose rows hold an account, a book and a text position with a
 * creation time; deleting a book cascades to its rows.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class BackActionsAccessObject extends SimpleContentProviderAccessObject {
	public static String tableName = "BackActions";
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/back_actions");

	public BackActionsAccessObject() {
		super(tableName, "back_actions", "vnd.com.ebooks.ebookreader.cursor.dir/back_actions");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		UtilsDb.createTable(db, tableName,
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKeyAutoIncrement()),
				UtilsDb.newColumnWithConstraint("account_id", " INTEGER", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumnWithConstraint("book_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.CASCADE, "Books")),
				UtilsDb.newColumnWithConstraint("text_cursor", " TEXT", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumn("summary", " TEXT"),
				UtilsDb.newColumnWithConstraint("created_at", " TEXT", UtilsDb.SqlConstraints.notNull())
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs the inherited upgrade steps before adding this table's own column.
		super.onUpgrade(db, oldVersion, newVersion);
		// SQLite only adds a NOT NULL column that has a non-null default, so rows from version 4
		// or earlier get account_id -1; tables made by onCreate have no such default.
		if (oldVersion <= 4) {
			UtilsDb.addColumn(db, tableName,
					UtilsDb.newColumnWithConstraints("account_id", " INTEGER", UtilsDb.SqlConstraints.notNull(), UtilsDb.SqlConstraints.defaultLong(-1L))
			);
		}
	}
}
