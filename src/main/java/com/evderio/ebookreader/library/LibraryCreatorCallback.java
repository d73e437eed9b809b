/*
 * Declares a one-method callback interface whose method takes no arguments and returns nothing.
 */
package com.evderio.ebookreader.library;

public interface LibraryCreatorCallback
{
    void doneLibraryCreated();
}
