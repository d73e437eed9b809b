/*
 * Serializable callbacks to the host app for page changes (with the current annotation count),
 * load failure, resume and pause. Each callback receives the ReaderActivity.
 */
package com.evderio.ebookreader.readers.listeners;

import com.evderio.ebookreader.readers.ui.ReaderActivity;

import java.io.Serializable;

public interface AppStateListener extends Serializable {
    void onPageChanged(ReaderActivity activityContext, int annotationCount);
    void onLoadFailed(FailReason reason, ReaderActivity context);
    void onReaderResumed(ReaderActivity context);
    void onReaderPaused(ReaderActivity context);

    enum FailReason {
        /**
         * The only failure reason onLoadFailed can currently receive.
         */
        BOOK_IS_CORRUPT;
    }
}
