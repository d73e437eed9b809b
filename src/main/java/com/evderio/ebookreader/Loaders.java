/*
 * Maps loader ids to enum constants by ordinal, so a loader created with a constant's ordinal as
 * its id can be identified later.
 */
package com.evderio.ebookreader;

import androidx.loader.content.Loader;

public enum Loaders
{
	BOOKSHELF,
	CURRENT_BOOK,
	BOOKSHELF_COLLECTIONS,
	COLLECTIONS;

	/**
	 * Cached copy of values(), so lookups do not allocate a new array on each call.
	 */
	private static final Loaders[] VALUES = values();


	public static Loaders fromLoader(final Loader loader)
	{
		// The id must be 0 to 3; for example, id 1 gives CURRENT_BOOK, and any other id throws
		// ArrayIndexOutOfBoundsException.
		return VALUES[loader.getId()];
	}


	public static Loaders fromIndex(final int index)
	{
		return VALUES[index];
	}
}
