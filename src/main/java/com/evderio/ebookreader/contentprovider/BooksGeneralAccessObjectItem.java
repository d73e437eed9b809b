/*
 * Single-row form of the general books access object: item MIME type, ebook_id as the key column,
 * and the directory object handed to the base class.
 */
package com.evderio.ebookreader.contentprovider;

import android.database.sqlite.SQLiteDatabase;

public class BooksGeneralAccessObjectItem extends
		BaseContentProviderAccessObjectItem {

	BooksGeneralAccessObjectItem(SQLiteDatabase database,
            ContentProviderAccessObject dirAccessObject) {
		super(database, EBookContentProvider.MIME_TYPE_ITEM + "/"
				+ BooksGeneralAccessObject.MIME_SUBTYPE, dirAccessObject);
	}

	@Override
	public String getIdColumn() {
		return "ebook_id";
	}

}
