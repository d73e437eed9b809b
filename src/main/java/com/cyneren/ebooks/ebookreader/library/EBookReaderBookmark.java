/*
 * Holds a mark with a start position (kept by the Bookmark base), an end position as paragraph,
 * element and char indexes, a mark type, annotation sync fields (id, revision, update state) and a
 * progress value. Constructors fill these from stored values, from text positions or word cursors,
 * or by copying another mark with new positions. Static helpers load marks through the shared
 * books database. equals adds the mark type and the end position to the base comparison.
 */
package com.cyneren.ebooks.ebookreader.library;

import com.evderio.ebookreader.constants.BookType;

import java.util.Date;
import java.util.List;

import org.geometerplus.fbreader.library.Book;
import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.BooksDatabase;
import org.geometerplus.zlibrary.text.view.ZLTextPosition;
import org.geometerplus.zlibrary.text.view.ZLTextWordCursor;

public class EBookReaderBookmark extends Bookmark {
	private static final long serialVersionUID = -5861090275251022968L;
	/**
	 * End of the marked range, paired with the start indexes held by the base class; fixed at
	 * construction, so moving a mark means building a new object through the copy constructor.
	 */
	public final int endParagraphIndex;
	public final int endElementIndex;
	public final int endCharIndex;
	/**
	 * Only the constructor taking spinePercent stores a nonzero value here; the other constructors
	 * store 0.
	 */
	public final int bookProgress;
	private boolean mSharing = false;
	/**
	 * Read and written only inside synchronized(this) blocks in isWasDeleted and setWasDeleted,
	 * unlike mSharing.
	 */
	private Boolean mWasDeleted = false;

	public EBookReaderBookmark(long mark_id, long book_id, BookType mBookType,
			String bookTitle, String text, Date mCreationDate,
			Date mEditDate, Date mAccess,
			int mAccessCounter, String modelId, int paragraphIndex,
			int wordIndex, int characterIndex, boolean mIsVisible, char markType,
			int endParagraphNumber, int endElementIndex, int endCharIndex,
			long arID, int arRevisionVersion, IAnnotation.ARUpdateState arUpdateState) {
		// For marks built from stored values: the change flag is left as the base constructor sets
		// it and bookProgress is 0.
		super(mark_id, book_id, mBookType, bookTitle, text, mCreationDate,
				mEditDate, mAccess, mAccessCounter, modelId, paragraphIndex,
				wordIndex, characterIndex, mIsVisible);

		mMarkType = markType;
		endParagraphIndex = endParagraphNumber;
		this.endElementIndex = endElementIndex;
		this.endCharIndex = endCharIndex;
		bookProgress = 0;
		mArId = arID;
		mArRevisionVersion = arRevisionVersion;
		mArUpdateState = arUpdateState;

	}


	public EBookReaderBookmark(long mark_id, long bookId, BookType mBookType,
			String text, Date date, char markType,
			int startParagraphNumber, int startElementIndex,
			int startCharIndex, int endParagraphNumber, 
			int endElementIndex, int endCharIndex, int spinePercent,
			long arID, int arRevisionVersion, IAnnotation.ARUpdateState arUpdateState) {
		// Passes no title, model id "-1", access count 1 and the one date for creation, edit and
		// access; the mark is visible and is flagged as changed through myIsChanged.
		super(mark_id, bookId, mBookType, null, text, date, date,
				date, 1, "-1", startParagraphNumber, startElementIndex,
				startCharIndex, true);
		mMarkType = markType;
		mArId = arID;
		mArRevisionVersion = arRevisionVersion;
		mArUpdateState = arUpdateState;
		endParagraphIndex = endParagraphNumber;
		this.endElementIndex = endElementIndex;
		this.endCharIndex = endCharIndex;
		bookProgress = spinePercent;
		myIsChanged = true;
	}


	/**
	 * Copies everything from bookmark except the start and end positions, which are given as
	 * paragraph, element and char indexes.
	 */
	public EBookReaderBookmark(EBookReaderBookmark bookmark,
			int paragraphIndex, int elementIndex,
			int charIndex, int endParagraphIndex, int endElementIndex, int endCharIndex) {
		super(bookmark.getId(), bookmark.getBookId(), bookmark
				.getBookType(), bookmark.getBookTitle(), bookmark
				.getText(), bookmark.getTime(IAnnotation.CREATION),
				bookmark.getTime(IAnnotation.MODIFICATION), bookmark
						.getTime(IAnnotation.ACCESS), bookmark
						.getAccessCount(), bookmark.ModelId, paragraphIndex,
				elementIndex, charIndex, bookmark.IsVisible);

		mMarkType = bookmark.getMarkType();
		this.endParagraphIndex = endParagraphIndex;
		this.endElementIndex = endElementIndex;
		this.endCharIndex = endCharIndex;
		// Unlike the copied fields, bookProgress restarts at 0, and the sharing and deleted flags
		// start at their defaults rather than the source mark's values.
		bookProgress = 0;
		mArId = bookmark.getArId();
		mArRevisionVersion = bookmark.getArRevisionVersion();
		mArUpdateState = bookmark.getArUpdateState();
		myIsChanged = true;
	}



	public EBookReaderBookmark(Book book, BookType bookType, String modelId,
			ZLTextPosition startPosition, String text, boolean visible,
			char markType, ZLTextPosition endPosition, long arID, 
			int arRevisionVersion, IAnnotation.ARUpdateState arUpdateState) {
		// The start position goes to the base constructor; the end position is split into its
		// three indexes below.
		super(book, bookType, modelId, startPosition, text, visible);
		mMarkType = markType;
		endParagraphIndex = endPosition.getParagraphIndex();
		endElementIndex = endPosition.getElementIndex();
		endCharIndex = endPosition.getCharIndex();
		bookProgress = 0;
		mArId = arID;
		mArRevisionVersion = arRevisionVersion;
		mArUpdateState = arUpdateState;

	}


	public boolean isWasDeleted() {
		synchronized (this) {
			return mWasDeleted;
		}
	}


	public void setWasDeleted(boolean mWasDeleted) {
		synchronized (this) {
			// myIsChanged becomes true only when the flag really flips; passing the current value
			// sets it to false.
			myIsChanged = this.mWasDeleted != mWasDeleted;
			this.mWasDeleted = mWasDeleted;
		}
	}



	public EBookReaderBookmark(
		Book book,
		BookType bookType,
		String modelId,
		ZLTextWordCursor cursor,
		int maxLength,
		boolean visible,
		char markType,
		ZLTextWordCursor cursorPosition, long arID, int arRevisionVersion, IAnnotation.ARUpdateState arUpdateState) {
		// Delegates to the position constructor, with cursor as the start and cursorPosition as
		// the end; the stored text is built from the start cursor by createBookmarkText with
		// maxLength.
		this(book, bookType, modelId, cursor, createBookmarkText(cursor, maxLength), visible, markType, cursorPosition, arID, arRevisionVersion, arUpdateState);
	}

	public static List<EBookReaderBookmark> myBookmarks(long bookId) {
		// Casts the shared database instance, so these lookups throw ClassCastException unless
		// BooksDatabase.getInstance() returns an EBookReaderSQLiteBooksDatabase.
		EBookReaderSQLiteBooksDatabase myDatabase = (EBookReaderSQLiteBooksDatabase)BooksDatabase.getInstance();
		return myDatabase.loadAllMarks(bookId);
	}

	public static List<EBookReaderBookmark> myBookmarks(long bookId, char markType, boolean visible) {
		EBookReaderSQLiteBooksDatabase myDatabase = (EBookReaderSQLiteBooksDatabase) BooksDatabase.getInstance();
		return myDatabase.loadMarks(bookId, markType, visible);
	}
	
	public static EBookReaderBookmark getMarkfromDBbyARID(Long ARMarkID, long internalBookID, char bmType) {
		EBookReaderSQLiteBooksDatabase myDatabase = (EBookReaderSQLiteBooksDatabase) BooksDatabase.getInstance();
		return myDatabase.getMarkByARID(ARMarkID, internalBookID, bmType);
	}

	public boolean isSharing() {
		return mSharing;
	}

	public void setSharing(boolean mSharing) {
		this.mSharing = mSharing;
	}

	@Override
	public boolean equals(Object obj) {
		// Only another EBookReaderBookmark can be equal, and only when the base comparison also
		// holds; the mark type and all three end indexes must then match too.
		boolean result = (super.equals(obj) && (obj instanceof EBookReaderBookmark));
		if (result) {
			final EBookReaderBookmark other = (EBookReaderBookmark)obj;
			result  = (mMarkType == other.mMarkType &&
					endParagraphIndex == other.endParagraphIndex && 
					endElementIndex == other.endElementIndex && 
					endCharIndex == other.endCharIndex);
		}
		return result;
	}
	@Override
	public String toString() {
		// Prints the full class name, then the start indexes, the end indexes and bookProgress,
		// for example "... [3,5,0] [3,9,12] (40)".
		return getClass().getName() + " [" +
			ParagraphIndex + "," + ElementIndex + "," + CharIndex + "] " +
			"[" + endParagraphIndex + "," + endElementIndex + "," + endCharIndex + "] " +
			"(" + bookProgress + ")";
	}

}
