/*
 * Names used as intent extra keys. Each constant's name() gives the key string, so renaming a
 * constant changes its key.
 */
package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- Intent Key
//---------------------------------------------------------
/** All intent key name */
public enum IntentKey
{
	targetPageNumber, startHighLightIndex, bookmarkType, readingBook, cuurentItem, filter_string, bookLibrary, editable, showHideHeaderView, ebook, ebookID, loadProgress,
	shouldAllowRedownload
}
