/*
 * Constants naming the actions offered by the book reader menu.
 */
package com.belnevo.ebookreader.bookslider;

public enum EpubMenuAction {
	DAY_NIGHT,
	ROTATION_LOCK,
	BACK_TO_BOOKSHELF,
	CONTENTS,
	BOOKMARK_AND_OTHER,
	BRIGHTNESS,
	SETTINGS,
	FONT_UP,
	FONT_DOWN,
	SEARCH,
	SOCIAL,
}
