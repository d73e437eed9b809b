/*
 * Runs a sync for one book on a background thread when a start request carries session details and
 * a book id and the sync preferences allow it. Each run stores the subscription returned by
 * SyncCommands.sync in one shared field, and a newer request cancels that subscription before
 * starting its own.
 */
package com.evderio.ebookreader.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.utils.UtilsNetwork;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;

import rx.Subscription;

public class SyncService extends Service {

    /**
     * A single thread means queued sync requests run one after another, in the order they arrived.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker thread writes this field and the main thread reads it in
     * onStartCommand.
     */
    private volatile Optional<Subscription> optionalSubscription = Optional.empty();

    public static void startService(Context ctx, Session.SessionInfo sessionInfo, long bookId, boolean needReadingPlace) {
        Intent i = new Intent(ctx, SyncService.class);
        i.putExtra("session_info", sessionInfo);
        i.putExtra("book_id", bookId);
        i.putExtra("need_reading_place", needReadingPlace);
        ctx.startService(i);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Session.SessionInfo sessionInfo = (Session.SessionInfo) intent.getSerializableExtra("session_info");
        long bookId = intent.getLongExtra("book_id", -1);
        boolean needReadingPlace = intent.getBooleanExtra("need_reading_place", false);

        if(sessionInfo != null && bookId != -1) {
            if (shouldRunSync(this)) {

                optionalSubscription.ifPresent(subscription -> {
                    Logs.log.debug("unsubscribe");
                    subscription.unsubscribe();
                });

                // The sync call runs on a single worker thread, in request order, off the main
                // thread that calls onStartCommand.
                mExecutor.execute(() -> doSyncRequest(sessionInfo, bookId, needReadingPlace));
            }
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // redeliver this request.
        return SyncService.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    private void doSyncRequest(Session.SessionInfo sessionInfo, long bookId, boolean needReadingPlace) {
        Logs.log.debug("Starting sync");

        // Cancels again here, because a sync started by an earlier queued task may have been
        // stored after onStartCommand ran.
        optionalSubscription.ifPresent(Subscription::unsubscribe);
        optionalSubscription = Optional.of(SyncCommands.sync(this, sessionInfo, bookId, needReadingPlace));
    }

    private static boolean shouldRunSync(Context ctx) {
        // Example: sync enabled, on mobile data and Wi-Fi-only set gives false, so the request is
        // ignored.
        return EbookReaderPrefs.Sync.isEnabled() && (UtilsNetwork.isWifiConnected(ctx) || !EbookReaderPrefs.Sync.isWifiOnly());
    }
}
