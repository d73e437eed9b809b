/*
 * Handles reader lifecycle events for one book. Page changes and pauses start a sync when a stored
 * session exists and the settings allow it. Page changes also record the book's last-opened time
 * and whether it has annotations, and resuming clears its redownloaded flag. A failed load is
 * returned to the launching activity as a result intent, which the static getters decode using the
 * same three keys.
 */
package com.evderio.ebookreader.readers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.readers.listeners.AppStateListener;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.sync.SyncCommands;
import com.evderio.ebookreader.utils.UtilsNetwork;

public class EbookStateListener implements AppStateListener {

    /**
     * These keys name the extras that onLoadFailed writes and that getState, getBookId and
     * getSessionId read back, so both sides must use the same strings.
     */
    private static String failReasonKey = "fail_reason";
    private static String bookIdKey = "book_id";
    private static String ebrBookIdKey = "ebr_book_id";

    private final long bookId;
    private final long ebrBookId;

    public EbookStateListener(long bookId, long ebrBookId) {
        this.bookId = bookId;
        this.ebrBookId = ebrBookId;
    }

    /**
     * Returns 0 when the extra is absent, as in a result intent that onLoadFailed did not produce.
     */
    public static long getBookId(Intent intent) {
        return intent.getLongExtra(bookIdKey, 0);
    }

    /**
     * Despite its name, this reads the ebrBookId extra stored by onLoadFailed, not a session
     * value, and returns 0 when it is missing.
     */
    public static long getSessionId(Intent intent) {
        return intent.getLongExtra(ebrBookIdKey, 0);
    }

    /**
     * Returns null when the intent carries no fail-reason extra.
     */
    public static FailReason getState(Intent intent) {
        return (FailReason) intent.getSerializableExtra(failReasonKey);
    }

    /**
     * Does nothing unless isSyncAllowed passes. sendReportAfterSync is passed straight to
     * SyncCommands.sync.
     */
    private void startSync(ReaderActivity activity, boolean sendReportAfterSync, Session.SessionInfo sessionInfo) {
        com.evderio.ebookreader.sync.Logs.log.debug("Starting sync");
        if (isSyncAllowed(activity)) {
            SyncCommands.sync(activity, sessionInfo, bookId, sendReportAfterSync);
        }
    }

    /**
     * Needs the sync preference and the forceSync flag both on, and then either Wi-Fi connected or
     * Wi-Fi-only turned off. Example: sync on, flag on, mobile data only, Wi-Fi-only set gives
     * false, so no sync.
     */
    private static boolean isSyncAllowed(Context context) {
        return EbookReaderPrefs.Sync.isSyncEnabled() && FeatureFlags.Sync.forceSync
                && (UtilsNetwork.isWifiConnected(context) || !EbookReaderPrefs.Sync.isSyncWifiOnly());
    }

    private void fetchSessionAndSync(ReaderActivity activity, boolean sendReportAfterSync) {
        // When loadSession returns an empty Optional, no sync is attempted.
        Session.loadSession().ifPresent(sessionInfo -> startSync(activity, sendReportAfterSync, sessionInfo));
    }

    @Override
    public void onPageChanged(ReaderActivity activity, int annotationCount) {
        // Paging syncs without a report, while onReaderPaused asks for one.
        fetchSessionAndSync(activity, false);
        BooksContract.updateLastOpened(activity, bookId);
        // An annotationCount of 0 clears the book's has-annotations flag.
        BooksContract.setHasAnnotations(activity, bookId, annotationCount > 0);
    }

    @Override
    public void onLoadFailed(FailReason reason, ReaderActivity activity) {
        // RESULT_FIRST_USER marks a failed load. getState, getBookId and getSessionId read
        // these extras back under the same keys.
        activity.setResult(Activity.RESULT_FIRST_USER, new Intent()
                .putExtra(failReasonKey, reason)
                .putExtra(bookIdKey, bookId)
                .putExtra(ebrBookIdKey, ebrBookId));
    }

    @Override
    public void onReaderResumed(ReaderActivity activity) {
        BooksContract.setRedownloaded(activity, bookId, false);
    }

    @Override
    public void onReaderPaused(ReaderActivity activity) {
        fetchSessionAndSync(activity, true);
    }
}
