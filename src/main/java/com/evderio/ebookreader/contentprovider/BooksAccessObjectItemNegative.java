/*
 * Same pairing as BooksAccessObjectItem, the item MIME type under the books subtype with ebook_id
 * as key, but built on the negative-item base class.
 */
package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;

/**
 * Access object for a single book.
 */
public class BooksAccessObjectItemNegative extends BaseContentProviderAccessObjectItemNegative
{

	BooksAccessObjectItemNegative(SQLiteDatabase database,
			ContentProviderAccessObject dirAccessObject)
	{
		super(database, "vnd.ebooks.cursor.item/" + BooksAccessObject.MIME_SUBTYPE, dirAccessObject);
	}

	@Override
	public String getIdColumn()
	{
		return "ebook_id";
	}

}
