/*
 * Undoes an edit when the field's whole content starts with a space. beforeTextChanged stores how
 * many characters were inserted, onTextChanged stores where, and afterTextChanged deletes that
 * just-inserted range.
 */
package com.cyneren.ebooks.ebookreader.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A very simple text watcher that forbids white spaces at the beginning of input
 */
public class NoWhiteSpacesTextWatcher implements TextWatcher
{

	private static final String WHITE_SPACE = " ";
	private int mStart;
	private int mAfter;

	public void onTextChanged(final CharSequence text, final int start, final int before, final int count)
	{
		mStart = start;
	}

	public void beforeTextChanged(final CharSequence text, final int start, final int count, final int after)
	{
		mAfter = after;
	}

	public void afterTextChanged(final Editable text)
	{
		final String asStr = text.toString();
		if (asStr.startsWith(WHITE_SPACE))
		{
			// Typing a space into an empty field gives start 0 and after 1, so range 0..1 is
			// removed and the field is empty again.
			text.replace(mStart, mStart + mAfter, "");
		}

	}
}
