/*
 * Serializable model of one book: metadata, reading position, sync flags and annotation version
 * counters. Identity and hashing rest only on the string ID. Static factories choose the book type
 * from a file path, a network type string or a BookType, and return a PdfBook for pdf and a plain
 * EBook for the epub types. The source type comes from the imported flag and a fixed list of
 * preinstalled IDs.
 */
package com.evderio.ebookreader.library;

import biz.valnonix.framework.adapters.holderadapter.IHolderSource;

import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.contentprovider.BooksContract;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class EBook implements Serializable, IHolderSource {
	private static final long serialVersionUID = -7673975688094850845L;

	/**
	 * The empty default is always replaced by "-1" in the constructor.
	 */
	private String mID = "";
	private String mTitle = "";
	/**
	 * Kept in step with the title by setTitle, with one leading article removed.
	 */
	private String mTitleForFilter = "";
	private String mAuthor = "";
	private String mPublication_date = "";
	private String mSubject_ID = "";
	private String mSubject = "";
	private String mTotal_book_page = "";
	private String mCurrent_page = "";
	private String mInternal_fbreader_book_id = "-1";
	private int mInvoiceID = 0;
	private String mCurrent_symbol = "0";
	private boolean mDownloaded = false;
	private int mReadsNumber = 0;
	private boolean mVisible = true;
	private String mExpiryDate = "unlimited";
	private String mPath = "";
	private String mCover = null;
	/**
	 * Epoch time stands for a book with no purchase date.
	 */
	private Date mPurchaseDate = new Date(0); // default date value
	private long mTimeReading;
	private long mLastOpenTime = 0;
	private int mHighlightVersion = 0;
	private int mNoteVersion = 0;
	private int mBookmarkVersion = 0;
	private String mAuthorSortByString = "";
	private boolean mNotSyncedAfterDownload = false;
	private boolean mAllowSync = true;
	private boolean mImported = false;

	public long getTimeReading() {
		return mTimeReading;
	}

	public void setTimeReading(long timeReading) {
		this.mTimeReading = timeReading;
	}

	public long getLastOpenTime() {
		return mLastOpenTime;
	}

	public void setLastOpenTime(long lastOpenTime) {
		this.mLastOpenTime = lastOpenTime;
	}

	
	public int getHighlightVersion() {
		return mHighlightVersion;
	}


	public void setHighlightVersion(int highlightVersion) {
		this.mHighlightVersion = highlightVersion;
	}


	public int getNoteVersion() {
		return mNoteVersion;
	}


	public void setNoteVersion(int noteVersion) {
		this.mNoteVersion = noteVersion;
	}


	public int getBookmarkVersion() {
		return mBookmarkVersion;
	}


	public void setBookmarkVersion(int bookmarkVersion) {
		this.mBookmarkVersion = bookmarkVersion;
	}


	private BookType mBookType;

	private boolean mNewBook = false;
	private boolean mExistBookmark = false;
	private boolean mIsMarked = false;

	public EBook() {
		this(BookType.pdf);
	}

	public EBook(BookType bookType) {
		// The no-argument constructor delegates here, so a new book always starts with ID "-1"
		// until setID is called.
		mID = "-1";
		mBookType = bookType;
	}

	public boolean isDownloaded() {
		return mDownloaded;
	}

	public void setDownloaded(boolean download) {
		mDownloaded = download;
	}

	public String getCurrentSymbol() {
		return mCurrent_symbol;
	}

	public void setCurrentSymbol(String current_symbol) {
		mCurrent_symbol = current_symbol;
	}

	public String getInternalFBReaderBookID() {
		return mInternal_fbreader_book_id;
	}

	public void setInternalFBReaderBookID(String internal_fbreader_book_id) {
		mInternal_fbreader_book_id = internal_fbreader_book_id;
	}

	public String getID() {
		return mID;
	}
	
	/**
	 * Long.valueOf throws NumberFormatException when the ID is not numeric. The default "-1" gives
	 * -1.
	 */
	public long getId() {
		return Long.valueOf(getID());
	}

	public void setID(String iD) {
		mID = iD;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
		// Strips one leading "The", "the", "An", "an", "A" or "a" followed by whitespace. For
		// example, "The Hobbit" becomes "Hobbit", while "Another Day" and "THE END" stay as they
		// are. The title must not be null.
		mTitleForFilter = title.replaceAll("^The\\s+|^the\\s+|^An\\s+|^an\\s+|^A\\s+|^a\\s+", "");
	}

	public String getAuthor() {
		return mAuthor;
	}

	public void setAuthor(String author) {
		this.mAuthor = author;
	}

	public String getPublicationDate() {
		return mPublication_date;
	}

	public void setPublicationDate(String publication_date) {
		mPublication_date = publication_date;
	}

	public String getSubjectID() {
		return mSubject_ID;
	}

	public void setSubjectID(String subject_ID) {
		mSubject_ID = subject_ID;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		mSubject = subject;
	}

	public String getTotalBookPage() {
		return mTotal_book_page;
	}

	public void setTotalBookPage(String total_book_page) {
		mTotal_book_page = total_book_page;
	}

	public String getCurrentPage() {
		return mCurrent_page;
	}

	public void setCurrentPage(String current_page) {
		this.mCurrent_page = current_page;
	}

	//Set formatted string for current page and current percentage
	public void setCurrentPage(int page, int pages) {
		// For example, page 5 of 200 gives (4 * 100.0 / 200) = 2.00, so the text is "Page 5 of 200
		// (2.00%)". Page 1 always shows 0.00%. The division is in double, so zero pages prints
		// Infinity or NaN and does not throw. The decimal separator follows the default locale.
		setCurrentPage(String.format("Page %d of %d (%.2f%%)", page, pages, (page - 1) * 100.0 / pages));
	}

	public int getInvoiceID() {
		return mInvoiceID;
	}

	public void setInvoiceID(int invoiceID) {
		mInvoiceID = invoiceID;
	}

	public boolean isNotSyncedAfterDownload() {
		return mNotSyncedAfterDownload;
	}

	public void setNotSyncedAfterDownload(boolean notSyncedAfterDownload) {
		this.mNotSyncedAfterDownload = notSyncedAfterDownload;
	}

	public boolean allowSync() {
		return mAllowSync;
	}

	public void setAllowSync(boolean allowSync) {
		this.mAllowSync = allowSync;
	}

	@Override
	public boolean equals(Object o) {
		// Only the ID is compared, so two copies of a book with different progress or flags are
		// equal.
		return o != null && o instanceof EBook ? this.mID.equals(((EBook) o).mID) : false;
	}

	@Override
	public int hashCode() {
		// Equal IDs give equal hashes, which keeps this consistent with equals. An ID that is not
		// numeric or does not fit in an int falls back to 1. For example, "-1" hashes to -1, and
		// "abc" hashes to 1.
		int hashCode = 1;

		try {
			hashCode = Integer.parseInt(this.mID);
		} catch (Exception e) {
			hashCode = 1;
		}

		return hashCode;
	}

	@Override
	public String toString() {
		// Null strings print as "null". Path, cover, dates and annotation versions are not
		// included.
		StringBuilder result = new StringBuilder().append(EBook.class.getName())
				.append(" [ID = ").append(mID != null ? mID : "null").append(", title = ")
				.append(mTitle != null ? mTitle : "null").append(", author = ")
				.append(mAuthor != null ? mAuthor : "null").append(", publication_date = ")
				.append(mPublication_date != null ? mPublication_date : "null").append(", subject_ID = ")
				.append(mSubject_ID != null ? mSubject_ID : "null").append(", subject = ")
				.append(mSubject != null ? mSubject : "null").append(", isVisible = ")
				.append(this.mVisible).append(", total_book_page = ").append(mTotal_book_page != null ? mTotal_book_page : "null")
				.append(", current_page = ").append(mCurrent_page != null ? mCurrent_page : "null")
				.append(", current_symbol = ").append(mInternal_fbreader_book_id != null ? mInternal_fbreader_book_id : "null")
				.append(", order_ID = ").append(mInvoiceID)
				.append(", downloaded = ").append(mDownloaded)
				.append(", number of reads = ").append(mReadsNumber)
				.append(", expiry date  = ").append(mExpiryDate != null ? mExpiryDate : "null")
				.append("]");
		return result.toString();
	}

	public boolean isNewBook() {
		return mNewBook;
	}

	public void setNewBook(boolean newBook) {
		this.mNewBook = newBook;
	}

	public boolean isExistBookmark() {
		return mExistBookmark;
	}

	public void setExistBookmark(boolean existBookmark) {
		this.mExistBookmark = existBookmark;
	}

	public int getReadsNumber() {
		return mReadsNumber;
	}

	public void setReadsNumber(int readsNumber) {
		this.mReadsNumber = readsNumber;
	}
	
	public boolean isVisible() {
		return mVisible;
	}

	public void setVisibility(boolean visible) {
		this.mVisible = visible;
	}
	
	public String getExpiryDate() {
		return mExpiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.mExpiryDate = expiryDate;
	}

	public void setPath(String path) {
		this.mPath = path;
	}

	public void setCover(String cover) {
		mCover = cover;
	}

	public void setBookType(BookType bookType) {
		mBookType = bookType;
	}

	public String getExtension() {
		String result;

		// Both epub variants share the ".epub" extension, and any other type throws.
		switch (mBookType) {
			case pdf:
				result = ".pdf";
				break;

			case epub:
			case epub3:
				result = ".epub";
				break;

			default:
				throw new UnsupportedOperationException("Unsupported file type");
		}

		return result;
	}

	public BookType getBookType() {
		return mBookType;
	}

	public String getPath() {
		return mPath;
	}

	public String getCover() {
		return mCover;
	}

	public String getAuthorSortByString() {
		return mAuthorSortByString;
	}

	public void setAuthorSortByString(String authorSortByString) {
		this.mAuthorSortByString = authorSortByString;
	}
	
	public Date getPurchaseDate() {
		return mPurchaseDate;
	}

	public void setPurchaseDate(Date purchaseDate) {
		this.mPurchaseDate = purchaseDate;
	}

	/**
	 * The match is on a substring, not the suffix, so "a.pdf.bak" counts as pdf. Every other path
	 * is treated as epub3, so only pdf or epub3 come back.
	 */
	public static BookType getBookTypeFromPath(String path) {
		BookType result;

		if (path.contains(".pdf")) {
			result = BookType.pdf;
		} else {
			result = BookType.epub3;
		}

		return result;
	}

	public static EBook createEmptyBookFromPath(String path){
		EBook result = null;
		BookType type = EBook.getBookTypeFromPath(path);

		// Given the types returned above, only the epub3 and pdf branches are reached from a path.
		switch (type) {

			case epub:
			case epub3:
				result = new EBook(type);
				break;

			case pdf:
				result = new PdfBook();
				break;

		}

		return result;
	}

	public static BookType getBookTypeFromNetworkType(String type) {
		BookType result;

		// network types "16" and "17" are epub formats
		if (type.contains("16") || type.contains("17")) {
			result = BookType.epub3;
		} else {
			result = BookType.pdf;
		}

		return result;
	}

	public static EBook createEmptyBookFromNetworkType(String type) {
		EBook result = null;
		BookType bookType = EBook.getBookTypeFromNetworkType(type);

		switch (bookType) {

			case epub:
			case epub3:
				result = new EBook(bookType);
				break;

			case pdf:
				result = new PdfBook();
				break;

		}

		return result;
	}
	
	public static EBook createEmptyBookFromBookType(BookType bookType) {

		EBook book = null;

		// Only epub, epub3 and pdf are handled. Any other type leaves book null, and the next
		// assignment then fails.
		switch (bookType) {

			case epub:
			case epub3:
				book = new EBook(bookType);
				break;

			case pdf:
				book = new PdfBook();
				break;

		}
		// Sets the requested type on the result, whatever the subclass constructor chose.
		book.mBookType = bookType;

		return book;
	}

	public String getTitleForFilter() {
		return mTitleForFilter;
	}

	public void setTitleForFilter(String titleForFilter) {
		this.mTitleForFilter = titleForFilter;
	}

	/**
	 * Both isPreinstalled methods read this list of nine IDs, so it alone decides which books
	 * count as preinstalled.
	 */
	public static Long[] sPreInstalledBooksId = {340575L, 340599L, 349862L, 390914L, 402633L, 409256L, 419200L, 419203L, 432343L};

	public boolean isPreinstalled(){
		List<Long> preInstalledBooks = Arrays.asList(sPreInstalledBooksId);
		// The ID must parse as a long. The default "-1" is never in the list.
		return preInstalledBooks.contains(Long.valueOf(this.mID));
	}

	public static boolean isPreinstalled(long id){
		List<Long> preInstalledBooks = Arrays.asList(sPreInstalledBooksId);
		// The primitive id is boxed to Long, so contains compares by value.
		return preInstalledBooks.contains(id);
	}

	@Override
	public int getHolderID() {
		// Every EBook returns the same holder ID of 1.
		return 1;
	}

	public BooksContract.BookSourceType getSourceType() {

		// The imported check comes first. So a book with a preinstalled ID that is flagged
		// imported reports IMPORTED here, while isImported returns false for it.
		if (mImported) {
			return BooksContract.BookSourceType.IMPORTED;
		}
		else if (isPreinstalled()) {
			return BooksContract.BookSourceType.PREINSTALLED;
		}
		else {
			return BooksContract.BookSourceType.PURCHASED;
		}
	}

	public boolean isImported() {
		return mImported && !isPreinstalled();
	}

	public void setImported(boolean imported) {
		mImported = imported;
	}
	
	public boolean isMarked() {
		return this.mIsMarked;
	}
	
	public void setMarked(boolean marked) {
		this.mIsMarked = marked;
	}
}
