/*
 * Hides the soft keyboard for the window holding the given view, then pauses the calling thread
 * for 100 ms.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class UtilsIme {
	public static void hideIme(Context context, View focusedView) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    	// An interrupt cuts the pause short and is swallowed, leaving the thread's interrupt flag
    	// cleared.
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
	}

}
