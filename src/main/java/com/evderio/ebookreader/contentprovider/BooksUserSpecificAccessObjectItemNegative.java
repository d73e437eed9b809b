/*
 * Built on BaseContentProviderAccessObjectItemNegative, it shares the user-specific books item
 * MIME type and the ebook_id key column, and hands the directory object to that base class.
 */
package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;

public class BooksUserSpecificAccessObjectItemNegative extends
		BaseContentProviderAccessObjectItemNegative {

	BooksUserSpecificAccessObjectItemNegative(SQLiteDatabase database,
            ContentProviderAccessObject dirAccessObject) {
		super(database, EBookContentProvider.MIME_TYPE_ITEM + "/"
				+ BooksUserSpecificAccessObject.MIME_SUBTYPE, dirAccessObject);
	}

	@Override
	public String getIdColumn() {
		return "ebook_id";
	}

}
