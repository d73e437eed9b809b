/*
 * A plain EditText subclass with the three standard view constructors, so it can be built in code
 * or inflated from layout XML; it adds no behaviour of its own.
 */
package com.evderio.ebookreader.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the bookshelf search (layout bookshelf_hide_header).
 */
public class SearchEditText extends EditText {

	public SearchEditText(Context context) {
		super(context);
	}

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
