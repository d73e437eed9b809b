/*
 * A PDF annotation whose start maps the page to the SymbolNode spine and the character to its
 * node, with the third SymbolNode value fixed at 0.
 */
package com.jalvator.ebooks.ebookreader.model;

import java.util.Date;

public class PdfAnnotation extends AbstractAnnotation {

	public PdfAnnotation(long id, long bookId, int page, int character, String text, Date date) {
		super(id, bookId, page, character, 0, text, date);
	}

	public int getPage() {
		return mStart.getSpine();
	}

	public void setPage(int page) {
		mStart.setSpine(page);
	}

	public int getCharacter() {
		return mStart.getNode();
	}

	public void setCharacter(int character) {
		mStart.setNode(character);
	}

}
