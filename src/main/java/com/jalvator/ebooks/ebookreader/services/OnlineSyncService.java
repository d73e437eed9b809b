/*
 * Background service that queues book synchronization jobs on one worker thread. The static start
 * helpers build intents carrying either a book id or a once flag. onStartCommand checks the user
 * and network state, then submits a single-book or full sync task to the executor, where
 * OnlineSync does the work. onCreate creates the timer and the OnlineSync instance before any
 * command arrives. onDestroy, reached for example after stop, cancels the timer and shuts the
 * executor down.
 */
package com.jalvator.ebooks.ebookreader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.network.onlinesync.OnlineSync;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OnlineSyncService extends Service {
    
    /**
     * Ten minutes: 10 * 60 * 1000 = 600000 ms between runs of the timed task.
     */
    private static final int DELAY_TIMER = 10 * 60 * 1000;// milliseconds
    private static final String KEY_SINGLE_BOOK_ID = "KEY_SINGLE_BOOK_ID";
    private static final String KEY_ONCE = "KEY_ONCE";
    
    /**
     * A single worker runs submitted tasks one at a time in submission order, so a single-book
     * sync never overlaps a full sync.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Timer mTimer;
    private OnlineSync mOnlineSync;
    private Runnable mPlannedSyncTask = null;
    /**
     * Created during field initialization, so it posts to the thread that constructs the service,
     * normally the main thread.
     */
    private Handler mHandler = new Handler();
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        mTimer = new Timer();
        mOnlineSync = new OnlineSync(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the user is free or the network check fails, the command is dropped without queuing
        // work. START_REDELIVER_INTENT is still returned, so the system redelivers the intent if
        // the process is killed.
        if (UsersContract.isUserFree() || !OnlineSync.informUserAboutNetworkAvailability(this, false)) {
            return START_REDELIVER_INTENT;
        }
        // A book id takes priority over the once flag when an intent carries both.
        if (intent.hasExtra(KEY_SINGLE_BOOK_ID)) {
            final long bookId = intent.getLongExtra(KEY_SINGLE_BOOK_ID, 0);
            mExecutor.submit(new OnlineSyncSingleTask(bookId));
        } else if (intent.getBooleanExtra(KEY_ONCE, true)) {
            mExecutor.submit(new OnlineSyncAllTask());
        }
        return START_REDELIVER_INTENT;
    }
    
    /**
     * shutdown lets tasks already queued finish but rejects any new submission.
     */
    @Override
    public void onDestroy() {
        mTimer.cancel();
        mExecutor.shutdown();
        super.onDestroy();
    }
    
    public static void startAll(Context context) {
        Intent intent = new Intent(context, OnlineSyncService.class);
        context.startService(intent);
    }
    
    public static void startAllOnce(Context context) {
        Intent intent = new Intent(context, OnlineSyncService.class);
        intent.putExtra(KEY_ONCE, true);
        context.startService(intent);
    }
    
    public static void startOne(Context context, long bookId) {
        Intent intent = new Intent(context, OnlineSyncService.class);
        intent.putExtra(KEY_SINGLE_BOOK_ID, bookId);
        context.startService(intent);
    }
    
    /**
     * Stopping the service leads to onDestroy, which ends the timer and the executor.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, OnlineSyncService.class);
        context.stopService(intent);
    }
    
    /**
     * Re-posts itself on mHandler after each run, so once posted it repeats every DELAY_TIMER on
     * the handler's thread until removed.
     */
    private final class OnlineSyncTimeredTask implements Runnable {
        @Override
        public void run() {
            ELog.v(1002, "OnlineSyncTimeredTask");
            OnlineSync.launchSyncAllOnce(OnlineSyncService.this, OnlineSync.SYNC_MODE_TIMER);
            mHandler.postDelayed(this, DELAY_TIMER);
        }
    }
    
    /**
     * Exceptions are printed here because submit would otherwise keep them inside a Future that
     * nothing reads.
     */
    private class OnlineSyncAllTask implements Runnable {
        @Override
        public void run() {
            ELog.v(1002, "OnlineSyncAllTask");
            try {
                mOnlineSync.synchronizeAll();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Carries the book id into the worker thread; exceptions are printed for the same reason as in
     * the full-sync task.
     */
    private class OnlineSyncSingleTask implements Runnable {
        private final long mBookId;
        
        public OnlineSyncSingleTask(long bookId) {
            mBookId = bookId;
        }
        
        @Override
        public void run() {
            try {
                ELog.v(1002, "OnlineSyncService OnlineSyncSingleTask [%d]", mBookId);
                mOnlineSync.synchronize(mBookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
