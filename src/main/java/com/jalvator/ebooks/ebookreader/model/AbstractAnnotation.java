/*
 * Holds the common data of a stored annotation: ids, text, date, mark type, a start position and
 * the values behind the Ar accessors of IAnnotation. The start is one SymbolNode built from spine,
 * spinePercent and character. Subclasses read and write its parts under their own names, such as
 * page and character. equals and hashCode rely on mId alone.
 */
package com.jalvator.ebooks.ebookreader.model;

import biz.valnonix.epub3reader.highlights.SymbolNode;

import com.cyneren.ebooks.ebookreader.library.IAnnotation;

import java.util.Date;

public class AbstractAnnotation implements IAnnotation  {
	protected long mId;
	protected long mBookId;
	/**
	 * Start position whose spine and node parts subclasses expose under their own names.
	 */
	protected SymbolNode mStart;
	protected String mText;
	protected Date mDate;
	/**
	 * Remains the zero char unless setMarkType is called. PdfBookmark, PdfHighlight and PdfNote
	 * override getMarkType instead of setting this field.
	 */
	protected char mMarkType;
	protected int mArRevisionVersion;
	protected long mArId;
	protected ARUpdateState mArUpdateState;

	public AbstractAnnotation(long id, long bookId, int spine, int spinePercent, String text, Date date) {
		// The character defaults to 0.
		this(id, bookId, spine, spinePercent, 0, text, date);
	}

	public AbstractAnnotation(long id, long bookId, int spine, int spinePercent, int character, String text, Date date) {
		this.mId = id;
		this.mBookId = bookId;
		this.mText = text;
		this.mDate = date;
		mStart = new SymbolNode(spine, spinePercent, character);
	}

	@Override
	public long getId() {
		return mId;
	}

	@Override
	public long getBookId() {
		return mBookId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyneren.ebooks.ebookreader.library.IAnnotation#getText()
	 */
	@Override
	public String getText() {
		return mText;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyneren.ebooks.ebookreader.library.IAnnotation#getTime()
	 */
	@Override
	public Date getTime() {
		return mDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyneren.ebooks.ebookreader.library.IAnnotation#getTime(int)
	 */
	@Override
	public Date getTime(int timeStamp) {
		// The timestamp argument is ignored and the stored date is returned.
		return mDate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyneren.ebooks.ebookreader.library.IAnnotation#getMarkType()
	 */
	@Override
	public char getMarkType() {
		return mMarkType;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public void setBookId(long bookId) {
		this.mBookId = bookId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.cyneren.ebooks.ebookreader.library.IAnnotation#setText(java.lang.String)
	 */
	@Override
	public void setText(String text) {
		this.mText = text;
	}

	public void setTime(Date date) {
		this.mDate = date;
	}

	public void setMarkType(char markType) {
		this.mMarkType = markType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the id feeds the hash, matching equals. For example, id 5 gives 31 * 1 + 5 = 36,
		// and the cast keeps only the low 32 bits of the long.
		result = prime * result + (int) mId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a PdfBookmark and a PdfNote with the same id are
		// not equal.
		if (getClass() != obj.getClass())
			return false;
		AbstractAnnotation other = (AbstractAnnotation) obj;
		if (mId != other.mId)
			return false;
		return true;
	}

	@Override
	public int getArRevisionVersion() {
		return mArRevisionVersion;
	}

	@Override
	public void setArRevisionVersion(int arRevisionVersion) {
		this.mArRevisionVersion = arRevisionVersion;
	}

	@Override
	public ARUpdateState getArUpdateState() {
		return mArUpdateState;
	}

	@Override
	public void setArUpdateState(ARUpdateState arUpdateState) {
		this.mArUpdateState = arUpdateState;
	}

	@Override
	public long getArId() {
		return mArId;
	}

	@Override
	public void setArId(long arId) {
		this.mArId = arId;
	}

	@Override
	public boolean isActive() {
		// True for any state other than DELETED, including a null state that was never set.
		return mArUpdateState != ARUpdateState.DELETED;
	}
	

}
