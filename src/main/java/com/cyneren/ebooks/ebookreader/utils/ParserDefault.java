package com.cyneren.ebooks.ebookreader.utils;

import android.content.Context;

import com.evderio.ebookreader.library.EBook;

/**
 * Class just for understanding that there can be other parsers.
 *
 */
public class ParserDefault extends EBookParser
{
	@Override
	public String prepareURL(final EBook book, final Context context)
	{
		return super.prepareURL(book, context);
	}

}
