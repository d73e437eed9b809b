/*
 * Item-level counterpart of the books directory object: it reports the item MIME type under the
 * books subtype and uses ebook_id as the key column.
 */
package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;

public class BooksAccessObjectItem extends BaseContentProviderAccessObjectItem
{

	BooksAccessObjectItem(SQLiteDatabase database,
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
