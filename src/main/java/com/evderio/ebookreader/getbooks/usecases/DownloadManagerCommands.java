/*
 * Runs a book download through Android's DownloadManager and copies the finished file to the app's
 * target file. startDownload reuses the given download id unless its status is unknown or failed,
 * in which case it enqueues a new request and saves the new id for the node. It then polls every
 * 500 ms on a blocking stream. Each tick reads byte progress and stops once the status is
 * successful, failed or unknown, and a cancellation request removes the download and throws.
 * Completion and error both end in finishDownload, which copies the file only when the status is
 * successful and throws otherwise.
 */
package com.evderio.ebookreader.getbooks.usecases;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.utils.SLogBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.apache.commons.io.FileUtils;

import rx.Notification;
import rx.Observable;

public class DownloadManagerCommands {

    public static void startDownload(
        Context context, 
        String url, 
        File target, 
        DownloadBookUseCase.ProgressListener progressListener,
        long id,
        String nodeId,
        EbooksComCommands.CancellationNotifier cancellationNotifier) 
    {
        DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        // A pending, running, paused or successful id is reattached instead of being enqueued
        // again. For a successful id, the first polling tick already sees a finished status, so
        // the stream completes and finishDownload copies the file.
        DownloadStatus downloadStatus = queryStatus(dm, id);

        if (downloadStatus == DownloadStatus.STATUS_UNKNOWN 
            || downloadStatus == DownloadStatus.STATUS_FAILED) {
            DownloadManager.Request req = createRequest(context, Uri.parse(url), target.getName());

            // id now holds the new DownloadManager id. Its final copy below is what the lambdas
            // use.
            id = dm.enqueue(req);

            Logs.getBooksLog.infoFormat("Downloading uri: %s (download id: %d)", url, id);

            // Saving the new id against the node lets a later call pass it back in and reattach.
            DownloadsContract.setDownloadManagerId(context, nodeId, id);
        }

        final DownloadManager finalDm = dm;
        final long finalId = id;

        // Each tick maps to a progress query before takeWhile checks the status, so the tick that
        // finds a finished status emits nothing. doOnEach runs for every notification, so
        // cancellation is checked on each one, including completion. toBlocking().subscribe holds
        // the calling thread until the stream ends.
        Observable
            .interval(500L, TimeUnit.MILLISECONDS)
            .map(t -> pollProgress(finalDm, finalId, t))
            .takeWhile(progress -> isStillRunning(finalDm, finalId, progress))
            .doOnEach(notification -> cancelIfRequested(cancellationNotifier, finalDm, finalId, notification))
            .toBlocking()
            .subscribe(
                progressListener::onProgress,
                e -> onDownloadError(
                    context,
                    finalDm,
                    target,
                    finalId,
                    e),
                () -> onDownloadComplete(context, finalDm, target, finalId)
            );
    }

    private static FSProvider.DownloadProgress pollProgress(DownloadManager dm, long id, Long tick) {
        return queryProgress(dm, id);
    }

    /**
     * The decision comes from a fresh status query, not from the progress value passed in.
     */
    private static Boolean isStillRunning(DownloadManager dm, long id, FSProvider.DownloadProgress progress) {
        return !isFinished(dm, id);
    }

    private static void cancelIfRequested(
        EbooksComCommands.CancellationNotifier cancellationNotifier, 
        DownloadManager dm, 
        long id, 
        Notification<?> notification)
    {
        if (!cancellationNotifier.isCancelled()){
            return;
        }

        // The download is removed from DownloadManager first; the exception then ends the polling
        // stream.
        dm.remove(id);

        throw new RuntimeException("Canceled");
    }

    private static void onDownloadError(
        Context context, 
        DownloadManager dm, 
        File target, 
        long id, 
        Throwable e)
    {
        SLogBase.downloadLog.debugThrowable(e, "DBUC error");

        // finishDownload runs even after an error, and it throws unless the row's status is
        // successful.
        finishDownload(context, dm, target, id);
    }

    private static void onDownloadComplete(
        Context context, 
        DownloadManager dm, 
        File target, 
        long id)
    {
        SLogBase.downloadLog.debug("DBUC: on downloading completed");

        finishDownload(context, dm, target, id);
    }

    private enum DownloadStatus {
        STATUS_PENDING,
        STATUS_RUNNING,
        STATUS_PAUSED,
        STATUS_SUCCESSFUL,
        STATUS_FAILED,
        STATUS_UNKNOWN
    }

    /**
     * Returns STATUS_UNKNOWN when the query gives a null cursor or no row, for example for an id
     * DownloadManager has no record of.
     */
    private static DownloadStatus queryStatus(DownloadManager dm, long id) {
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(id);

        Optional<Cursor> cOpt = Optional.ofNullable(dm.query(query));
        Cursor c = cOpt.isPresent() ? cOpt.get() : null;
        DownloadStatus result = DownloadStatus.STATUS_UNKNOWN;

        if (c != null && c.moveToFirst()) {
            int code = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

            result = statusFromCode(code);
        }

        cOpt.ifPresent(Cursor::close);

        return result;
    }

    /**
     * A missing row or any exception while reading yields a progress of 0 of 0 instead of failing
     * the poll.
     */
    private static FSProvider.DownloadProgress queryProgress(DownloadManager dm, long id) {
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(id);

        Optional<Cursor> cOpt = Optional.ofNullable(dm.query(query));
        
        try {
            Cursor c = cOpt.isPresent() ? cOpt.get() : null;
    
            if (c != null && c.moveToFirst()) {
                int downloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                int total = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
    
                // The cursor is closed here because this return skips the close at the end of the
                // method.
                cOpt.ifPresent(Cursor::close);
    
                return FSProvider.DownloadProgress.of(downloaded, total);
            }
        }
        catch (Exception e) {
            SLogBase.downloadLog.warnThrowableMessage(e, "Could not get progress. download id: " + id);
        }

        cOpt.ifPresent(Cursor::close);

        return FSProvider.DownloadProgress.of(0L, 0L);
    }

    private static DownloadStatus statusFromCode(int code) {
        switch (code) {
            case DownloadManager.STATUS_FAILED: return DownloadStatus.STATUS_FAILED;
            case DownloadManager.STATUS_PAUSED: return DownloadStatus.STATUS_PAUSED;
            case DownloadManager.STATUS_PENDING: return DownloadStatus.STATUS_PENDING;
            case DownloadManager.STATUS_RUNNING: return DownloadStatus.STATUS_RUNNING;
            case DownloadManager.STATUS_SUCCESSFUL: return DownloadStatus.STATUS_SUCCESSFUL;
            // An unrecognised code throws instead of mapping to STATUS_UNKNOWN. Inside takeWhile,
            // that ends polling through the error handler.
            default: throw new RuntimeException("Cannot find status with code: " + code);
        }
    }

    private static void closeIfPresent(Optional<ParcelFileDescriptor> pfdOpt) {
        pfdOpt.ifPresent(DownloadManagerCommands::closeQuietly);
    }

    /**
     * Requires a row whose status is STATUS_SUCCESSFUL. It then opens the local URI read-write
     * through the content resolver and copies it into target. Any failure, including the inner
     * "Cannot download book" exception, is replaced by a RuntimeException without a cause, so the
     * original exception is not attached. The cursor and descriptor are closed in finally.
     */
    public static void finishDownload(Context context, DownloadManager dm, File target, long id)  {

        Logs.getBooksLog.infoFormat("Downloading completed (download id: %d)", id);
 
        DownloadManager.Query query = new DownloadManager.Query();

        query.setFilterById(id);

        Optional<Cursor> cOpt = Optional.ofNullable(dm.query(query));
        Optional<ParcelFileDescriptor> pfdOpt = Optional.empty();

        try {
            Cursor c = cOpt.isPresent() ? cOpt.get() : null;
    
            if (c == null || !c.moveToFirst()) {
                throw new RuntimeException("Cannot read data from cursor");
            }
            
            int code = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            
            if (code != DownloadManager.STATUS_SUCCESSFUL) {
                throw new RuntimeException("Download has finished with not successful status. " + "Status: " + code);
            }

            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            Uri uri = Uri.parse(localUri);
    
            try {
                pfdOpt = Optional.ofNullable(context
                    .getContentResolver()
                    .openFileDescriptor(uri, "rw"));
    
                // A null descriptor skips the copy, and the method returns normally with target
                // left unchanged.
                if (pfdOpt.isPresent()) {
                    FileDescriptor fd = pfdOpt.get().getFileDescriptor();
    
                    copyFile(fd, target);
                }
    
                // The descriptor is closed again in finally; closeQuietly swallows any IOException
                // from close.
                closeIfPresent(pfdOpt);
            } 
            catch (Exception e) {
                SLogBase.downloadLog.debug("Cannot copy file from: " + localUri + ", to: " + target);
    
                throw new RuntimeException("Cannot download book", e);
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Could not finish downloading process");
        }

        finally {
            closeIfPresent(pfdOpt);

            cOpt.ifPresent(Cursor::close);
        }
    }

    private static void copyFile(FileDescriptor source, File target) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(source));

        // Writes the stream into target, replacing any existing content there.
        FileUtils.copyInputStreamToFile(in, target);
    }

    private static boolean isFinished(DownloadManager dm, long id) {
        DownloadStatus status = queryStatus(dm, id);

        // STATUS_UNKNOWN counts as finished, so a download that has been removed, for example
        // after a cancel, stops the polling.
        return status == DownloadStatus.STATUS_FAILED 
            || status == DownloadStatus.STATUS_SUCCESSFUL 
            || status == DownloadStatus.STATUS_UNKNOWN;
    }

    private static DownloadManager.Request createRequest(Context context, Uri uri, String name) {
        DownloadManager.Request result = new DownloadManager.Request(uri);

        // The file lands under the target's name in the app's external files directory, with no
        // subdirectory type. finishDownload later copies it to the real target.
        result.setDestinationInExternalFilesDir(context, null, name);
        result.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        return result;
    }

    private static void closeQuietly(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } 
        catch (IOException e) 
        {

        }
    }

    /**
     * Checks the system downloads provider package. If it is missing or disabled this returns
     * false, and DownloadBookUseCase then downloads through the provider.
     */
    public static boolean isDownloadManagerEnabled() {
        PackageManager pm = EbookReaderAppBase.getAppContext().getPackageManager();
        boolean enabled = true;

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo("com.android.providers.downloads", 0);

            if (!appInfo.enabled) {
                enabled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            enabled = false;
        }

        return enabled;
    }
}
