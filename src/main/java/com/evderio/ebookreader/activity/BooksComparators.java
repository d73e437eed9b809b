/*
 * Orders library books for shelf views. Each static helper compares one field and returns a
 * negative value when book1 should come first. The numeric helpers put the larger value first,
 * compareByDownload puts downloaded books first, and compareByAuthor puts empty author sort
 * strings last. The nested Comparator classes chain these helpers, and each later helper only
 * breaks ties left by the earlier ones.
 */
package com.evderio.ebookreader.activity;

import android.text.TextUtils;

import com.evderio.ebookreader.library.EBook;

import java.io.Serializable;
import java.util.Comparator;

public class BooksComparators {

	/**
	 * Uses explicit comparisons instead of subtraction, so only -1, 0 or 1 comes back. For
	 * example, open times 200 and 100 give -1, so the newest book comes first.
	 */
	static int compareByRecentlyRead(EBook book1, EBook book2) {
		return book1.getLastOpenTime() > book2.getLastOpenTime() ? -1
				: book1.getLastOpenTime() < book2.getLastOpenTime() ? 1 : 0;
	}

	static int compareByTimeReading(EBook book1, EBook book2) {
		return book1.getTimeReading() > book2.getTimeReading() ? -1
				: book1.getTimeReading() < book2.getTimeReading() ? 1 : 0;
	}

	static int compareByReadsNumber(EBook book1, EBook book2) {
		return book1.getReadsNumber() > book2.getReadsNumber() ? -1
				: book1.getReadsNumber() < book2.getReadsNumber() ? 1 : 0;
	}

	static int compareByDownload(EBook book1, EBook book2) {
		// If both books are downloaded, or neither is, the result is 0 and the order is left to
		// the next helper.
		return book1.isDownloaded() && !book2.isDownloaded() ? -1
				: !book1.isDownloaded() && book2.isDownloaded() ? 1 : 0;
	}

	static int compareByTitle(EBook book1, EBook book2) {
		return book1.getTitle().compareToIgnoreCase(book2.getTitle());
	}

	static int compareByAuthor(EBook book1, EBook book2) {
		// Two empty sort strings tie. If only book2's is empty the result is -1, so the book that
		// has an author comes first.
		if (TextUtils.isEmpty(book1.getAuthorSortByString())
				&& TextUtils.isEmpty(book2.getAuthorSortByString())) {
			return 0;
		}
		return TextUtils.isEmpty(book2.getAuthorSortByString()) ? -1
				: TextUtils.isEmpty(book1.getAuthorSortByString()) ? 1 : book1
						.getAuthorSortByString().compareToIgnoreCase(
								book2.getAuthorSortByString());
	}

	/**
	 * Downloaded first, then longest reading time, then title, then author.
	 */
	public static class SortTimeReading implements Comparator<EBook>,
			Serializable {

		private static final long serialVersionUID = -7577410050423542397L;

		@Override
		public int compare(EBook book1, EBook book2) {
			int result = compareByDownload(book1, book2);
			if (result == 0) {
				result = compareByTimeReading(book1, book2);
				if (result == 0) {
					result = compareByTitle(book1, book2);
					result = result != 0 ? result : compareByAuthor(book1,
							book2);
				}
			}
			return result;
		}

	}

	/**
	 * Downloaded first, then most recently opened, then title, then author.
	 */
	public static class SortRecentlyRead implements Comparator<EBook>,
			Serializable {

		private static final long serialVersionUID = -7577410050423542397L;

		@Override
		public int compare(EBook book1, EBook book2) {
			int result = compareByDownload(book1, book2);
			if (result == 0) {
				result = compareByRecentlyRead(book1, book2);
				if (result == 0) {
					result = compareByTitle(book1, book2);
					result = result != 0 ? result : compareByAuthor(book1,
							book2);
				}
			}
			return result;
		}

	}

	/**
	 * Downloaded first, then most reads, then title, then author.
	 */
	public static class SortMostPopular implements Comparator<EBook>,
			Serializable {

		private static final long serialVersionUID = -7577410050451940597L;

		@Override
		public int compare(EBook book1, EBook book2) {
			int result = compareByDownload(book1, book2);
			if (result == 0) {
				result = compareByReadsNumber(book1, book2);
				if (result == 0) {
					result = compareByTitle(book1, book2);
					result = result != 0 ? result : compareByAuthor(book1,
							book2);
				}
			}
			return result;
		}

	}

	/**
	 * Unlike the three comparators above, this ignores download state: subject case-insensitively,
	 * then author, then title.
	 */
	public static class SortByCategory implements Comparator<EBook>,
			Serializable {

		private static final long serialVersionUID = -7577410050451940597L;

		@Override
		public int compare(EBook book1, EBook book2) {
			int result = book1.getSubject().compareToIgnoreCase(
					book2.getSubject());
			if (result == 0) {
				result = compareByAuthor(book1, book2);
				if (result == 0) {
					result = compareByTitle(book1, book2);
				}
			}
			return result;
		}

	}

	/**
	 * Author with empty values last, then title.
	 */
	public static class SortByAuthor implements Comparator<EBook>,
			Serializable {

		private static final long serialVersionUID = -7577410050451940597L;

		@Override
		public int compare(EBook book1, EBook book2) {
			int result = compareByAuthor(book1, book2);
			if (result == 0) {
				result = compareByTitle(book1, book2);
			}
			return result;
		}

	}

	/**
	 * Title case-insensitively, then author as a tie-break.
	 */
	public static class SortByTitle implements Comparator<EBook>, Serializable {

		private static final long serialVersionUID = -7577410050451940597L;

		@Override
		public int compare(EBook book1, EBook book2) {
			int result = compareByTitle(book1, book2);
			if (result == 0) {
				result = compareByAuthor(book1, book2);
			}
			return result;
		}

	}

}
