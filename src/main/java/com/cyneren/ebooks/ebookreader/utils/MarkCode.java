package com.cyneren.ebooks.ebookreader.utils;

/**
 * This class provides unique codes for marks(All, Bookmarks, Notes)
 */
public interface MarkCode
{
	char TYPE_ALL = 'A';
	char TYPE_BOOKMARK = 'B';
	char TYPE_NOTE = 'N';
	char TYPE_HIGHLIGHT = 'H';
	char TYPE_READINGPLACE = 'R';

}
