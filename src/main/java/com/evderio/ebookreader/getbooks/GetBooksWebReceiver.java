/*
 * Downloads books into a Books folder under the public Downloads directory and hands each saved
 * file to GetBooksService for local import. download takes the target name from the URI's last
 * path segment. It makes that name unique unless the download is EBR; an EBR file is written with
 * an extra .ebr suffix, which unwrapEbr strips after the copy. The transfer runs asynchronously on
 * a shared OkHttp client. onReceive handles the system DownloadManager completion broadcast with
 * the same import step. Detected failures are reported as an ErrorReason through
 * GetBooksReceiver.sendPrioritizedTaskFailed.
 */
package com.evderio.ebookreader.getbooks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.utils.SLogBase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import java8.util.Optional;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class GetBooksWebReceiver extends BroadcastReceiver {

    private static final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    /**
     * Ends with a separator so file names can be appended directly, as in booksDir + fileName.
     */
    private static final String booksDir =
            downloadDir + File.separator + "Books" + File.separator;
    /**
     * One client shared by all downloads, limited to HTTP/1.1.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .protocols(Arrays.asList(Protocol.HTTP_1_1))
            .build();

    /**
     * Returns the name unchanged if no such file exists; otherwise it inserts -1, -2 and so on
     * before the extension until a free name is found. For example, with book.epub and book-1.epub
     * present it returns book-2.epub. dir must end with a separator because it is concatenated
     * directly.
     */
    private static String uniqueFileName(String dir, String fileName) {

        if (!new File(dir + fileName).exists()) {
            return fileName;
        }

        int count = 1;
        String uniquename = FilenameUtils.getBaseName(fileName) + "-" + count + "." + FilenameUtils.getExtension(fileName);
        while (true) {
            if (!new File(dir + uniquename).exists()) {
                return uniquename;
            }

            count++;
            uniquename = FilenameUtils.getBaseName(fileName) + "-" + count + "." + FilenameUtils.getExtension(fileName);
        }
    }

    /**
     * EBR downloads are written under the name plus .ebr, so novel.epub is saved as novel.epub.ebr
     * and later renamed back by unwrapEbr.
     */
    private static void startDownload(Context context, Uri uri, String fileName, boolean isEBR) {
        String finalFileName = fileName + ".ebr";
        if (isEBR) {
            downloadToFile(context, uri, finalFileName);
        } else {
            downloadToFile(context, uri, fileName);
        }
    }

    /**
     * Creates the Books directory if it is missing; if that fails it reports
     * CANNOT_CREATE_DIRECTORY and sends no request. Otherwise it enqueues a GET whose callbacks
     * run on OkHttp threads after this method has returned.
     */
    private static void downloadToFile(Context context, Uri uri, String fileName) {

        File dir = new File(booksDir);
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.CANNOT_CREATE_DIRECTORY);
                return;
            }
        }

        Request request = new Request.Builder()
                .url(uri.toString())
                .build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SLogBase.rootLog.errorThrowableMessage(e, "Cannot download book. Uri: " + uri);
                GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.UNKNOWN);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any status other than 200, including other 2xx codes, counts as a failure, and
                // the response is closed before reporting it.
                if (response.code() != 200) {
                    response.close();
                    GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.UNKNOWN);
                    return;
                }

                ResponseBody body = response.body();
                if (body != null) {
                    InputStream inputStream = body.byteStream();
                    // Opened with overwrite, so an existing file with this name in booksDir is
                    // replaced by the new content.
                    OutputStream outputStream = new FileOutputStream(booksDir + fileName);

                    try {
                        IOUtils.copy(inputStream, outputStream);
                        // The import is scheduled only after the whole body has been copied, using
                        // the path with any .ebr suffix removed.
                        GetBooksService.scheduleLocalImport(context, unwrapEbr(booksDir + fileName));
                    } catch (IOException e) {
                        // A copy failure skips the import and reports UNKNOWN; the finally block
                        // still closes both streams and the body.
                        GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.UNKNOWN);
                    } finally {
                        inputStream.close();
                        outputStream.close();
                        body.close();
                    }

                } else {
                    GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.UNKNOWN);
                }
            }
        });
    }

    /**
     * The name is the URI path's last segment, so /files/novel.epub gives novel.epub. Non-EBR
     * names are made unique against booksDir and EBR names are not, so an EBR download ends up
     * replacing an existing file of that name.
     */
    public static void download(Context context, Uri uri, boolean isEBR) {
        String fileName = uri.getPath();
        fileName = isEBR
                ? FilenameUtils.getName(fileName)
                : uniqueFileName(booksDir, FilenameUtils.getName(fileName));

        startDownload(context, uri, fileName, isEBR);
    }

    /**
     * True only when a file named exactly like the URI's last path segment exists in booksDir; a
     * renamed copy such as novel-1.epub is not counted.
     */
    public static boolean isDownloaded(Uri uri) {
        String fileName = uri.getPath();
        return new File(booksDir + FilenameUtils.getName(fileName)).exists();
    }

    /**
     * For a path ending in .ebr in any letter case, it deletes any file at the path without the
     * suffix and renames the download onto it, so a.pdf.ebr becomes a.pdf. Other paths are
     * returned unchanged.
     */
    private static String unwrapEbr(String path) {
        if (path.toLowerCase().endsWith(".ebr")) {
            String unwrappedPath = path.substring(0, path.length() - ".ebr".length());
            File unwrappedFile = new File(unwrappedPath);
            unwrappedFile.delete();
            new File(path).renameTo(unwrappedFile);
            return unwrappedPath;
        } else {
            return path;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the DownloadManager completion broadcast is handled; intents with any other action
        // are ignored.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // The query below is filtered to the download id carried by the broadcast, or 0 if the
            // extra is absent.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);

            Logs.getBooksLog.infoFormat("Downloading completed (download id: %d)", id);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(id);

            Optional<Cursor> cursorOptional = Optional.ofNullable(dm.query(query));
            Cursor cursor = cursorOptional.isPresent() ? cursorOptional.get() : null;
            // A null cursor or one with no row for the id is reported as UNKNOWN, and so is any
            // status other than successful.
            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                    // The local file name reported by DownloadManager goes through the same .ebr
                    // unwrapping as direct downloads.
                    GetBooksService.scheduleLocalImport(context, unwrapEbr(filePath));
                } else {
                    GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.UNKNOWN);
                }
            } else {
                GetBooksReceiver.sendPrioritizedTaskFailed(ErrorReason.UNKNOWN);
            }

            // Closes the cursor whenever the query returned one, whichever branch ran above.
            cursorOptional.ifPresent(Cursor::close);
        }
    }
}
