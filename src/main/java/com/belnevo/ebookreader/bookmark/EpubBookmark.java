/*
 * Bookmark annotation that keeps every base annotation field as given and only reports the mark
 * type 'B' so bookmarks can be told apart.
 */
package com.belnevo.ebookreader.bookmark;

import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;

import java.util.Date;

public class EpubBookmark extends EpubAnnotation {

	public EpubBookmark(long id, long bookId, int spineIndex,
			int spinePercent, String text, Date date) {
		super(id, bookId, spineIndex, spinePercent, text, date);
	}
	
	@Override
	public char getMarkType() {
		return 'B';
	}

}
