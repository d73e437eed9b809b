/*
 * Defines the Collections table, with an id, a non-null unique name and an order position. After
 * its own change notification it also notifies the bookshelf URI, whose rows carry collection_id.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentResolver;
import android.net.Uri;

import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class CollectionsAccessObject extends SimpleContentProviderAccessObject
{
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.provider/collections");

	public CollectionsAccessObject() {
		super("Collections", "collections", "vnd.com.ebooks.ebookreader.cursor.dir/collections");
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Because name is unique, inserting a second collection with an existing name fails at the
		// constraint.
		UtilsDb.createTable(
				db,
				"Collections",
				UtilsDb.newColumnWithConstraint("_id", " INTEGER", UtilsDb.SqlConstraints.primaryKey(true)),
				UtilsDb.newColumnWithConstraints("name", " TEXT", UtilsDb.SqlConstraints.notNull(), UtilsDb.SqlConstraints.unique()),
				UtilsDb.newColumn("order_id", " INTEGER"));
	}

	@Override
	public void notifyChange(ContentResolver contentResolver, Uri contentUri) {
		super.notifyChange(contentResolver, contentUri);
		contentResolver.notifyChange(BookshelfBooksAccessObject.contentUri, null);
	}
}
