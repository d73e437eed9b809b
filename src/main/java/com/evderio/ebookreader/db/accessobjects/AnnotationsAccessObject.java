/*
 * Defines the Annotations table, with each row tied to a book and deleted with it through the
 * cascading reference; inserts go through replace rather than a plain insert.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentValues;
import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.DatabaseContentProviderAccessObject;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class AnnotationsAccessObject extends SimpleContentProviderAccessObject {
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/annotations");

	public AnnotationsAccessObject() {
		super("Annotations", "annotations", "vnd.com.ebooks.ebookreader.cursor.dir/annotations");
	}

	@Override
	public Uri insert(Uri uri, ContentValues cv) {
		// replace is INSERT OR REPLACE, so values carrying an existing _id overwrite that row
		// instead of failing; on error it returns -1, and that value goes to appendId as is.
		long newId = getDatabase().replace(getTableName(), null, cv);
		return DatabaseContentProviderAccessObject.appendId(uri, newId);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// unique_attr and type are NOT NULL, so inserts must supply both.
		UtilsDb.createTable(db, "Annotations",
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKeyAutoIncrement()),
				UtilsDb.newColumnWithConstraint("book_id", " INTEGER", UtilsDb.SqlConstraints.referencesId(UtilsDb.SqlForeignKeyResolution.CASCADE, "Books")),
				UtilsDb.newColumnWithConstraint("unique_attr", " INTEGER", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumnWithConstraint("type", " TEXT", UtilsDb.SqlConstraints.notNull()),
				UtilsDb.newColumn("description", " TEXT"),
				UtilsDb.newColumn("comment", " TEXT"),
				UtilsDb.newColumn("position", " TEXT"),
				UtilsDb.newColumn("range", " TEXT")
		);
	}
}
