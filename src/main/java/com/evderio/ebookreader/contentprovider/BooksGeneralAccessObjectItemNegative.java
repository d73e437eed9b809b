/*
 * Built on BaseContentProviderAccessObjectItemNegative, it shares the general books item MIME type
 * and the ebook_id key column, and hands the directory object to that base class.
 */
package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;

public class BooksGeneralAccessObjectItemNegative extends
		BaseContentProviderAccessObjectItemNegative {

	BooksGeneralAccessObjectItemNegative(SQLiteDatabase database,
            ContentProviderAccessObject dirAccessObject) {
		super(database, EBookContentProvider.MIME_TYPE_ITEM + "/"
				+ BooksGeneralAccessObject.MIME_SUBTYPE, dirAccessObject);
	}

	@Override
	public String getIdColumn() {
		return "ebook_id";
	}

}
