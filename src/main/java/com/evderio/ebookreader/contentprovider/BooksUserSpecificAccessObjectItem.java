/*
 * Single-row form of the user-specific books access object: item MIME type, ebook_id as the key
 * column, and the directory object handed to the base class.
 */
package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;

public class BooksUserSpecificAccessObjectItem extends
		BaseContentProviderAccessObjectItem {

	BooksUserSpecificAccessObjectItem(SQLiteDatabase database,
            ContentProviderAccessObject dirAccessObject) {
		super(database, EBookContentProvider.MIME_TYPE_ITEM + "/"
				+ BooksUserSpecificAccessObject.MIME_SUBTYPE, dirAccessObject);
	}

	@Override
	public String getIdColumn() {
		return "ebook_id";
	}

}
