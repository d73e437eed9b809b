package com.evderio.ebookreader.activity;

/**
 * Interface that is used when it is necessary to provide information about
 * keyboard to android.view.View.
 * 
 */
public interface KeyboardListener {
    /**
     * Returns whether the soft keyboard is currently shown.
     */
    public boolean isKeyboardShow();
}
