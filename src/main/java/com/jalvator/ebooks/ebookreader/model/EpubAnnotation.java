/*
 * An EPUB annotation located by spine index and a percentage within that spine item. These are
 * stored as the spine and node parts of the inherited start SymbolNode.
 */
package com.jalvator.ebooks.ebookreader.model;

import java.util.Date;

public class EpubAnnotation extends AbstractAnnotation {

	public EpubAnnotation(long id, long bookId, int spine, int spinePercent, String text, Date date) {
		this(id, bookId, spine, spinePercent, 0, text, date);
	}

	public EpubAnnotation(long id, long bookId, int spine, int spinePercent, int character, String text, Date date) {
		super(id, bookId, spine, spinePercent, character, text, date);
	}

	public int getSpineIndex() {
		return mStart.getSpine();
	}

	public void setSpineIndex(int spineIndex) {
		mStart.setSpine(spineIndex);
	}

	public int getSpinePercent() {
		// The percentage is read back through the SymbolNode node accessor.
		return mStart.getNode();
	}

	public void setSpinePercent(int spinePercent) {
		mStart.setNode(spinePercent);
	}

}
