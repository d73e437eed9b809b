/*
 * Classifies a file path as EPUB or PDF by its lowercased extension, so "Book.PDF" counts as a
 * PDF. A null path throws.
 */
package com.evderio.ebookreader;

public final class BookTypeTester {
  private BookTypeTester() {
  }

  public static boolean isSupportedBook(final String filePath) {
    return isEpub(filePath) || isPdf(filePath);
  }

  public static boolean isEpub(final String filePath) {
    return filePath.toLowerCase().endsWith(".epub");
  }

  public static boolean isPdf(final String filePath) {
    return filePath.toLowerCase().endsWith(".pdf");
  }
}
