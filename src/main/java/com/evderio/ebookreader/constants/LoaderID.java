package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- LoaderID
//---------------------------------------------------------
/** Used to tag id's for Loaders */
public enum LoaderID
{
	/**
	 * Loaders use ordinal() as their id, so inserting or reordering constants changes ids.
	 */
	LoadBookShelfCursor, FillBookShelfList, FillBookList, LoadCurrentBook, FillCollectionsList
}
