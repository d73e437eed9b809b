/*
 * A page bookmark with mark type 'B', built either for a page of a book or from a database cursor
 * row.
 */
package com.jalvator.ebooks.ebookreader.model;

import android.database.Cursor;

import com.evderio.ebookreader.library.EBook;

import java.util.Date;

public class PdfBookmark extends PdfAnnotation {

	public PdfBookmark(long id, long bookId, int page, String text, Date date) {
		super(id, bookId, page, 0, text, date);
	}

	@Override
	public char getMarkType() {
		return 'B';
	}

	public static PdfBookmark createBookmark(EBook book, int page) {
		// The id is -1, the date is the current time, and the caption is 1-based, so page 0 yields
		// "page 1".
		return new PdfBookmark(-1, Long.valueOf(book.getID()), page, "page " + String.valueOf(page + 1),
				new Date(System.currentTimeMillis()));
	}

	public static PdfBookmark createFromCursor(Cursor cursor) {
		// Reads the columns record_id, ebook_id, page_number, note_text and time, using time as
		// milliseconds for the Date.
		return new PdfBookmark(cursor.getInt(cursor.getColumnIndex("record_id")), cursor.getLong(cursor
				.getColumnIndex("ebook_id")), cursor.getInt(cursor.getColumnIndex("page_number")),
				cursor.getString(cursor.getColumnIndex("note_text")), new Date(cursor.getLong(cursor
						.getColumnIndex("time"))));
	}

}
