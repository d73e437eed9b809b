package com.cyneren.ebooks.ebookreader.library.dialogs;

import android.content.Context;

import com.evderio.ebookreader.R;

/**
 * <p>Dialog that uses the full-screen no-title theme by default.</p> 
 * 
 * @see SimpleEBookReaderDialog
 * 
 */
public abstract class EBookReaderDialog extends SimpleEBookReaderDialog {
	
	/**
	 * Uses the full-screen no-title theme. Pass a theme to the second constructor to use a
	 * different one.
	 */
	protected EBookReaderDialog(Context context) {
		this(context, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
	}
	
	protected EBookReaderDialog(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * Only delegates to the superclass.
	 */
	@Override
	protected void initDialog() {
		super.initDialog();
	}
}
