/*
 * Note annotation that keeps every base annotation field as given and reports the mark type 'N' to
 * mark it as a note.
 */
package com.belnevo.ebookreader.bookmark;

import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;

import java.util.Date;

public class EpubNote extends EpubAnnotation {

	public EpubNote(long id, long bookId, int spineIndex, int spinePercent,
			String text, Date date) {
		super(id, bookId, spineIndex, spinePercent, text, date);
	}

	@Override
	public char getMarkType() {
		return 'N';
	}
}
