/*
 * A page note with mark type 'N', anchored at character 0 of its page.
 */
package com.jalvator.ebooks.ebookreader.model;

import java.util.Date;

public class PdfNote extends PdfAnnotation {

	public PdfNote(long id, long bookId, int page, String text, Date date) {
		super(id, bookId, page, 0, text, date);

	}

	@Override
	public char getMarkType() {
		return 'N';
	}

}
