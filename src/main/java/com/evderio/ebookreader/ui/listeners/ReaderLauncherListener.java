/*
 * Callback for opening the reader on the book identified by a database id.
 */
package com.evderio.ebookreader.ui.listeners;

public interface ReaderLauncherListener {

    void launchReader(long bookId);

}
