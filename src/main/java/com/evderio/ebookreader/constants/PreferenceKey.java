package com.evderio.ebookreader.constants;

//---------------------------------------------------------
//- PreferenceKey
//---------------------------------------------------------
/** All preference key name */
public enum PreferenceKey
{
	/**
	 * The trailing comma is legal Java; new keys can follow it.
	 */
	BOOKCASE_MODE,
}
