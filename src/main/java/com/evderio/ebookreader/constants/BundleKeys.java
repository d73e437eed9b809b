package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- BundleKeys
//---------------------------------------------------------
/** Used to tag keys to various bundles */
public enum BundleKeys
{
	/**
	 * Renaming a constant changes its name() string wherever that serves as a key.
	 */
	SORT_BY, IS_EDITABLE, FILTER, CURSOR, MENU_STATE, ERROR_CODE, MODE, TITLE, MESSAGE, BOOK
}
