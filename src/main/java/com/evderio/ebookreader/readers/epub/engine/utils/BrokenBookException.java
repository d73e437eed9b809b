/*
 * Checked exception for a book that cannot be read, carrying its id, source URL and file name.
 */
package com.evderio.ebookreader.readers.epub.engine.utils;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.utils.UtilsString;

public class BrokenBookException extends Exception {
	private long bookId;
	private String url;
	private String fileName;

	public BrokenBookException(long bookId, String url, String fileName) {
		this.bookId = bookId;
		this.url = url;
		this.fileName = fileName;
	}

	@Nullable
	@Override
	public String getMessage() {
		// The message is built from the fields on each call; no message is passed to the
		// superclass.
		return UtilsString.format("Book is broken. id=%d, url=%s, fileName=%s", bookId, url, fileName);
	}
}
