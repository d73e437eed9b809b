/*
 * Declares activity lifecycle and instance-state callbacks, plus setReadBook, which takes a file
 * name, and an isLandscape orientation query.
 */
package com.evderio.ebookreader.activity;

import android.os.Bundle;

/**
 * Interface describing public behavior of EBooksActivity.
 * 
 */
public interface EBooksActivityBehavior {
    public void onResume();

    public void onPause();

    public void onDestroy();

    public void setReadBook(String filename);

    public boolean isLandscape();

    public void onSaveInstanceState(Bundle outState);
    
    public void onRestoreInstanceState(Bundle savedInstanceState);
}
