/*
 * Runs app startup work as a foreground service. onStartCommand shows an indeterminate progress
 * notification and queues runLaunchActions on a single background thread. That method opens the
 * database with the data password and, until the first launch is marked processed, looks up a
 * store user by IP. It then moves books from the old cache TmpBooks directory into the current
 * temp directory and updates their stored paths. Finally it starts pending downloads, broadcasts
 * launch completion with the user it found, waits for the legacy migration, and leaves the
 * foreground state. The launchActionsStarted flag and the cached notification persist across
 * repeated starts.
 */
package com.evderio.ebookreader.startup;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evderio.ebookreader.DataPasswordSupplier;
import com.evderio.ebookreader.DatabaseFactory;
import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.startup.models.LaunchUser;
import com.evderio.ebookreader.startup.models.LaunchUserResponseParser;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsMisc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.apache.commons.io.IOUtils;

public class LaunchService extends Service {

    /**
     * Read and written only on the executor's single thread, so a start that arrives while a run
     * is in progress is queued rather than run in parallel.
     */
    private boolean launchActionsStarted = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private Notification foregroundNotification;

    /**
     * Only files that a book record points to are moved; any other file is left in place. The old
     * file is deleted only after the record points to the new copy, so an IO failure leaves the
     * record on the old path.
     */
    private void migrateTmpBook(File tmpBook) {
        Logs.appLog.info("MIGRATING: " + tmpBook.getAbsolutePath());

        Optional<Book> optionalBook = BooksContract.getBookByFilePath(this, tmpBook.getAbsolutePath());
        if (!optionalBook.isPresent())
            return;

        try (InputStream input = new FileInputStream(tmpBook)) {
            File newFile = new File(EbookReaderPaths.getBooksTmpDir(LaunchService.this), tmpBook.getName());
            // A file with the same name in the target directory is replaced.
            if (newFile.exists())
                newFile.delete();

            newFile.createNewFile();

            try (OutputStream output = new FileOutputStream(newFile)) {
                IOUtils.copy(input, output);
                output.flush();
            }

            Book book = optionalBook.get();
            book.filePath = newFile.getAbsolutePath();

            // The number of updated rows is only logged.
            int count = BooksContract.updateBookFilePath(this, book);

            tmpBook.delete();

            Logs.appLog.info("MIGRATED: " + newFile.getAbsolutePath() + "; count = " + count);
        } catch (IOException ex) {
            Logs.appLog.error(ex);
        }
    }

    private void migrateTmpBooks() {
        File tmpDir = new File(getCacheDir(), "TmpBooks");
        if (!tmpDir.exists() || !tmpDir.isDirectory())
            return;

        // Subdirectories of the old directory are skipped; only plain files are migrated.
        Arrays.stream(tmpDir.listFiles())
                .filter(File::isFile)
                .forEach(this::migrateTmpBook);
    }

    private void runLaunchActions() {
        if (launchActionsStarted)
            return;

        launchActionsStarted = true;
        Logs.appLog.info("Executing launch actions");
        LaunchReceiver.sendStartProgress();

        // The database is opened first, before any of the book lookups and downloads below.
        DatabaseFactory.openDatabase(LaunchService.this, DataPasswordSupplier.getPassword());

        Optional<LaunchUser> user = Optional.empty();
        Logs.appLog.info("isFirstLaunchProcessed: " + EbookReaderPrefs.General.isFirstLaunchProcessed());
        // Nothing here sets the first-launch flag, so the IP lookup runs on each launch until
        // other code marks first launch as processed.
        if (!EbookReaderPrefs.General.isFirstLaunchProcessed()) {
            user = fetchUserByIp();
        }
        Logs.appLog.info("GET_USER_BY_IP username: " + (user.isPresent() ? user.get().getName() : ""));

        migrateTmpBooks();

        GetBooksService.startDownloads(LaunchService.this);

        // The flag is cleared before the done broadcast and before the wait for legacy migration,
        // so the next start runs the actions again.
        launchActionsStarted = false;
        LaunchReceiver.sendLaunchDone(user);
        try {
            LegacyBooksMigration.awaitMigration(LaunchService.this);
        } catch (Throwable error) {
            Logs.appLog.error(error, "legacy migration failed");
        }
        UtilsMisc.stopForegroundCompat(LaunchService.this, true);
    }

    public static void launch(Context context) {
        Intent launchIntent = new Intent(context, LaunchService.class);
        // Android requires a service started this way to call startForeground soon after;
        // onStartCommand does this.
        ContextCompat.startForegroundService(context, launchIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @RequiresApi
    private void showForegroundNotificationSafely() {
        try {
            showForegroundNotification();
        } catch (ForegroundServiceStartNotAllowedException ex) {
            Logs.appLog.error(ex);
            stopSelf();
        }
    }

    private void startForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            showForegroundNotificationSafely();
        }
        else {
            showForegroundNotification();
        }
    }

    private void showForegroundNotification() {
        // Built once and reused on later starts; setProgress(0, 0, true) shows an indeterminate
        // bar.
        if (foregroundNotification == null) {
            foregroundNotification = new NotificationCompat.Builder(LaunchService.this, UtilNotification.Channel.GENERAL.channelId)
                    .setSmallIcon(R.drawable.statusbar_ic_app_logo)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setProgress(0, 0, true)
                    .build();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the foreground service type is passed explicitly as special use.
            startForeground(-1, foregroundNotification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        }
        else {
            startForeground(-1, foregroundNotification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logs.appLog.info("Starting launch service");
        startForegroundNotification();
        // The launch work runs off the main thread. START_NOT_STICKY keeps Android from restarting
        // the service after it is killed.
        executor.execute(this::runLaunchActions);

        return START_NOT_STICKY;
    }

    /**
     * Sends a GET request to the resolved user lookup address and parses the response body. Any
     * exception, including a missing body, and a null parse result both give an empty Optional.
     */
    private Optional<LaunchUser> fetchUserByIp() {
        try {
            Request request = new Request.Builder()
                    .url(EbooksComUrls.resolve("https://sec.bookstore.example/account/getUsernamebyIP.asp"))
                    .build();

            OkHttpClient client = EbooksComCommands.getHttpClient(false, true);
            String bodyString = client.newCall(request)
                    .execute()
                    .body()
                    .string();

            Logs.appLog.info("GET_USER_BY_IP body: " + bodyString);

            return Optional.ofNullable(LaunchUserResponseParser.parse(bodyString));

        } catch (Exception ex) {
            Logs.appLog.error(ex, "GET_USER_BY_IP");
            SLogBase.rootLog.error(ex);
            return Optional.empty();
        }
    }
}
