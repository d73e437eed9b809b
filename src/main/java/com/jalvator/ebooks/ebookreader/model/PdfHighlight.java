/*
 * A highlighted PDF range from a start page and character to an end page and character, with mark
 * type 'H'. The start is the inherited SymbolNode and the end is a second one. Ordering, overlap,
 * containment, merge and sort all go through SymbolNode.compareTo, reading a result below 1 as
 * at-or-before and above -1 as at-or-after.
 */
package com.jalvator.ebooks.ebookreader.model;

import biz.valnonix.epub3reader.highlights.SymbolNode;

import java.util.Date;

public class PdfHighlight extends PdfAnnotation implements Comparable<PdfHighlight> {
	protected SymbolNode mEnd;

	public PdfHighlight(long id, long bookId, int startPage, int startCharacter, int endPage, int endCharacter, String text,
			Date date) {
		super(id, bookId, startPage, startCharacter, text, date);
		this.mEnd = new SymbolNode(endPage, endCharacter);
	}

	@Override
	public char getMarkType() {
		return 'H';
	}

	@Override
	public int getCharacter() {
		int result = super.getCharacter();
		// A negative start character reads as 0.
		if (result < 0) {
			result = 0;
		}
		return result;
	}

	public int getEndPage() {
		return mEnd.getSpine();
	}

	public void setEndPage(int endPage) {
		mEnd.setSpine(endPage);
	}

	public int getEndCharacter() {
		return mEnd.getNode();
	}

	public void setEndCharacter(int endCharacter) {
		mEnd.setNode(endCharacter);
	}

	public boolean isIntersect(PdfHighlight pdfHighlight) {
		boolean result = false;
		// A highlight never intersects one with the same id, including itself. Touching ranges
		// count: page 1 char 10 to char 20 against page 1 char 20 to char 30 makes s1LeftIn true.
		if (getId() != pdfHighlight.getId()) {
			boolean s1LeftIn = mStart.compareTo(pdfHighlight.mStart) < 0 && pdfHighlight.mStart.compareTo(mEnd) < 1;
			boolean s2LeftIn = pdfHighlight.mStart.compareTo(mStart) < 0 && mStart.compareTo(pdfHighlight.mEnd) < 1;
			boolean s1InS2 = mStart.compareTo(pdfHighlight.mStart) < 1 && mEnd.compareTo(pdfHighlight.mEnd) > -1;
			boolean s2InS1 = pdfHighlight.mStart.compareTo(mStart) < 1 && pdfHighlight.mEnd.compareTo(mEnd) > -1;
			result = s1LeftIn || s2LeftIn || s1InS2 || s2InS1;
		}
		return result;
	}

	public boolean contains(SymbolNode point) {
		// Both ends are inclusive.
		return mStart.compareTo(point) < 1 && point.compareTo(mEnd) < 1;
	}

	public void merge(PdfHighlight pdfHighlight) {
		// Widens this range to span both: the earlier start and the later end win, whether or not
		// the two ranges overlap.
		if (mStart.compareTo(pdfHighlight.mStart) > 0) {
			setPage(pdfHighlight.getPage());
			setCharacter(pdfHighlight.getCharacter());
		}
		if (mEnd.compareTo(pdfHighlight.mEnd) < 0) {
			setEndPage(pdfHighlight.getEndPage());
			setEndCharacter(pdfHighlight.getEndCharacter());
		}
	}

	@Override
	public int compareTo(PdfHighlight another) {
		int result = mStart.compareTo(another.mStart);
		if (result == 0) {
			result = mEnd.compareTo(another.mEnd);
		}
		return result;
	}

	/**
	 * Swaps the ends so the start is not after the end, and characters move with their pages. For
	 * example, page 5 char 3 to page 2 char 8 becomes page 2 char 8 to page 5 char 3.
	 */
	public void sort() {
		if (getPage() > getEndPage()) {
			int buffer = getPage();
			setPage(getEndPage());
			setEndPage(buffer);
			buffer = getCharacter();
			setCharacter(getEndCharacter());
			setEndCharacter(buffer);
		} else if (getPage() == getEndPage() && getCharacter() > getEndCharacter()) {
			int buffer = getCharacter();
			setCharacter(getEndCharacter());
			setEndCharacter(buffer);
		}
	}

	
}
