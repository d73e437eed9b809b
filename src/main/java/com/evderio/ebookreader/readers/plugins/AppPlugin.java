/*
 * Contract for the host-application side of the reader. It supplies state and annotation listeners
 * and receives the attached ReaderActivity. It also saves the cursor position and book state, and
 * loads and stores a book's contents list, each through a Context. It extends Serializable, so
 * implementations and the fields they hold must be serializable.
 */
package com.evderio.ebookreader.readers.plugins;

import android.content.Context;
import android.content.Intent;

import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.listeners.AppStateListener;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderBookState;
import com.evderio.ebookreader.readers.ui.ReaderActivity;

import java.io.Serializable;
import java.util.List;

/**
 * AppPlugin is a plugin for a specific application.
 * It is responsible for all features that depend on reader's application.
 */
public interface AppPlugin extends Serializable {
    AppStateListener getStateListener();

    AppAnnotationListener getAnnotationListener();

    void onAttachReader(ReaderActivity readerActivity);

    void saveCursorPosition(Context context, PositionTextCursor cursor);

    void saveBookState(Context context, ReaderBookState state);

    /**
     * loadContents and storeContents identify the book's contents list by bookId.
     */
    List<ContentsItem> loadContents(Context context, long bookId);

    void storeContents(Context context, List<ContentsItem> contentsItemList, long bookId);

    void handleIntent(Intent intent);
}
