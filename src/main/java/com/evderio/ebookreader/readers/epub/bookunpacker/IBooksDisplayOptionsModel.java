/*
 * Four display option flags for a book, all false until set.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

public class IBooksDisplayOptionsModel {
    public boolean fixedLayout = false;
    public boolean hasPublisherFonts = false;
    public boolean hasPublisherColors = false;
    public boolean interactive = false;
}
