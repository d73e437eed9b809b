/*
 * Runs the book migration once, off the main thread, as a started service that stops itself when
 * the migration returns.
 */
package com.evderio.ebookreader.sync;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MigrationService extends Service {
    public static void startService(Context context) {
        context.startService(new Intent(context, MigrationService.class));
    }

    private final Executor mExecutor = Executors.newCachedThreadPool();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Migration runs on a pool thread, and stopSelf is called only after migrateBooks returns.
        mExecutor.execute(() -> {
            SyncCommands.migrateBooks(MigrationService.this);
            stopSelf();
        });

        // If the process is killed, the service is not restarted until startService is called
        // again.
        return START_NOT_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
}
