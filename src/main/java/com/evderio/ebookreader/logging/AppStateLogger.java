/*
 * Writes a diagnostic snapshot of the app to a log: the current session, every file under the
 * internal and external app storage folders, and the file paths stored in each book row.
 * logDiagnostics runs these sections in a fixed order against the root log and logs the throwable
 * last, so the exception follows the state it should be read with. The private helpers only format
 * single lines.
 */
package com.evderio.ebookreader.logging;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.utils.SLog;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.io.File;
import java.io.IOException;

import rx.functions.Action2;

public class AppStateLogger
{
    /**
     * Emits one line per book row and reads the five columns by name, so the cursor must have been
     * queried with all of them.
     */
    private static void logBookRow(SLog slog, IterableCursor cursor) {
        slog.infoFormat("book %d: prov: %s, src: %s, book: %s, cover: %s", cursor.getLong("_id"), cursor.getString("fsnode_provider"), cursor.getString("fsnode_src"), cursor.getString("file_path"), cursor.getString("cover_path"));
    }
    
    private static String describeSession(final Session.SessionInfo sessionInfo) {
        return UtilsString.format("acc %d, user %d (%s)", new Object[] { sessionInfo.localId, sessionInfo.accountId, sessionInfo.login });
    }
    
    /**
     * Puts d for a directory or f for a file after the indent prefix; for notes.txt one level
     * below the root the line is a tab, then "f notes.txt", then its absolute path in brackets.
     */
    private static void logFileEntry(final SLog slog, final String prefix, final File file) {
        slog.infoFormatted("%s%s %s (%s)", prefix, file.isDirectory() ? "d" : "f", file.getName(), file.getAbsolutePath());
    }
    
    public static void logDatabasePaths(final Context context, final SLog log) {
        log.info("[Paths in database]");
        final Uri booksUri = BooksContract.booksUri;
        final String[] columns = { "_id", "fsnode_provider", "fsnode_src", "file_path", "cover_path" };
        // Logs one line for every row the books URI returns; an empty table logs only the header.
        IterableCursor.queryAll(context.getContentResolver(), booksUri, columns).stream().forEach(cursor -> logBookRow(log, cursor));
    }
    
    public static void logSession(final Context context, final SLog log) {
        log.infoFormatted("External storage emulated: %b", Environment.isExternalStorageEmulated());
        // An empty result from loadSession is logged as "not authorized" instead of a session
        // description.
        log.infoFormatted("Current session: %s", Session.loadSession().map(sessionInfo -> describeSession(sessionInfo)).orElse("not authorized"));
    }
    
    public static void logAppStorage(final Context context, final SLog log) {
        final Action2<String, File> logEntry = (prefix, file) -> logFileEntry(log, prefix, file);
        log.info("[Internal app storage contents]");
        try {
            logTree(context.getFilesDir(), logEntry);
        }
        catch (IOException ex) {
            // The failure is logged as a warning, so the closing marker and the external section
            // still run.
            log.warnThrowableMessage(ex, "Can't log internal app storage");
        }
        log.info("[Internal app storage done]");
        log.info("[External app storage contents]");
        try {
            // getExternalFilesDir returns null when shared storage is not available, and that case
            // is reported instead of walked.
            final File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                logTree(externalFilesDir, logEntry);
            }
            else {
                log.info("External app storage unavailable");
            }
        }
        catch (IOException ex) {
            log.warnThrowableMessage(ex, "Can't log external app storage");
        }
        log.info("[External app storage done]");
    }
    
    public static void logDiagnostics(final Context context, final Throwable t) {
        final SLog rootLog = SLogBase.rootLog;
        logSession(context, rootLog);
        logAppStorage(context, rootLog);
        logDatabasePaths(context, rootLog);
        SLogBase.logException(t);
    }
    
    public static void logAppState(final Context context, final Throwable t) {
        logDiagnostics(context, t);
    }

    // Walks the tree depth-first, indenting each level with a tab
    private static void logFileTree(final File file, final String prefix, final Action2<String, File> logEntry) throws IOException {
        logEntry.call(prefix, file);
        if (file.isDirectory()) {
            // listFiles returns null for a directory it cannot read, so such a folder is logged
            // but not descended into.
            final File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (final File child : listFiles) {
                    logFileTree(child, prefix + "\t", logEntry);
                }
            }
        }
    }
    
    private static void logTree(final File file, final Action2<String, File> logEntry) throws IOException {
        // Starts with an empty prefix, so the root line has no indent, its children get one tab
        // and its grandchildren two.
        logFileTree(file, "", logEntry);
    }
    
    private AppStateLogger() {
    }
}
