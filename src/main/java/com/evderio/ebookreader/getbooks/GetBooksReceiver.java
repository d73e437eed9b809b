package com.evderio.ebookreader.getbooks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.utils.IntentFilterBuilder;

/**
 * Relays local broadcasts about download tasks to a Listener. The send methods and onReceive must
 * agree on action strings and extra keys.
 */
public class GetBooksReceiver extends BroadcastReceiver {
    /**
     * Every action handled in onReceive must be listed here, or that broadcast is never delivered
     * to this receiver.
     */
    private static IntentFilter FILTER = new IntentFilterBuilder()
            .addAction("prioritized-task-finished")
            .addAction("prioritized-task-failed")
            .addAction("task-queued")
            .addAction("task-progress")
            .addAction("task-finished")
            .addAction("task-failed")
            .addAction("loader_link_task-failed")
            .build();

    private Listener listener;

    public GetBooksReceiver(Listener listener) {
        this.listener = listener;
    }

    private static LocalBroadcastManager getBroadcastManager() {
        return EbookReaderAppBase.getLocalBroadcastManager();
    }

    public static void sendLoaderLinkTaskFailed(String node) {
        getBroadcastManager().d(
                new Intent("loader_link_task-failed")
                        .putExtra("node", node)
        );
    }

    /**
     * The reason travels as a Serializable extra and is cast back to ErrorReason in onReceive.
     */
    public static void sendPrioritizedTaskFailed(ErrorReason reason) {
        getBroadcastManager().d(
                new Intent("prioritized-task-failed")
                        .putExtra("reason", reason)
        );
    }


    /**
     * The receiving side reads this with a default of -1, so -1 also means the extra was missing.
     */
    public static void sendPrioritizedTaskFinished(long bookId) {
        getBroadcastManager().d(
                new Intent("prioritized-task-finished")
                        .putExtra("book-id", bookId)
        );
    }

    public static void sendTaskFailed(String node, ErrorReason reason) {
        getBroadcastManager().d(
                new Intent("task-failed")
                        .putExtra("node", node)
                        .putExtra("reason", reason)
        );
    }

    public static void sendTaskFinished(String node) {
        getBroadcastManager().d(
                new Intent("task-finished")
                        .putExtra("node", node)
        );
    }

    /**
     * The progress object goes as a Serializable extra; onReceive casts it back to
     * FSProvider.DownloadProgress.
     */
    public static void sendTaskProgress(String node, FSProvider.DownloadProgress progress) {
        getBroadcastManager().d(
                new Intent("task-progress")
                        .putExtra("node", node)
                        .putExtra("progress", progress)
        );
    }

    public static void sendTaskQueued(String node) {
        getBroadcastManager().d(
                new Intent("task-queued")
                        .putExtra("node", node)
        );
    }

    //region Lifecycle
    public void register() {
        // Register and unregister must be called on the same instance, or the receiver stays
        // subscribed.
        getBroadcastManager().registerReceiver(this, FILTER);
    }

    public void unregister() {
        LocalBroadcastManager manager = getBroadcastManager();
        manager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // Actions not handled here are ignored.
        switch (intentAction) {
            case "task-finished":
                listener.onTaskFinished(intent.getStringExtra("node"));
                break;
            case "task-queued":
                listener.onTaskQueued(intent.getStringExtra("node"));
                break;
            case "task-failed":
                listener.onTaskFailed(intent.getStringExtra("node"), (ErrorReason) intent.getSerializableExtra("reason"));
                break;
            case "task-progress":
                listener.onTaskProgress(intent.getStringExtra("node"), (FSProvider.DownloadProgress) intent.getSerializableExtra("progress"));
                break;
            case "prioritized-task-finished":
                listener.onPrioritizedTaskFinished(intent.getLongExtra("book-id", -1));
                break;
            case "prioritized-task-failed":
                listener.onPrioritizedTaskFailed((ErrorReason) intent.getSerializableExtra("reason"));
                break;
            case "loader_link_task-failed":
                listener.onLoaderLinkTaskFailed(intent.getStringExtra("node"));
                break;
        }
    }

    /**
     * No-op for the per-node task callbacks, so subclasses implement only the prioritized ones and
     * onLoaderLinkTaskFailed.
     */
    public static abstract class PrioritizedListener implements Listener {
        @Override
        public void onTaskProgress(String node, FSProvider.DownloadProgress progress) {

        }

        @Override
        public void onTaskFailed(String node, ErrorReason reason) {

        }

        @Override
        public void onTaskFinished(String node) {

        }

        @Override
        public void onTaskQueued(String node) {

        }
    }

    /**
     * No-op for the prioritized callbacks. onLoaderLinkTaskFailed stays abstract in both base
     * classes.
     */
    public static abstract class NonPrioritizedListener implements Listener {
        @Override
        public void onPrioritizedTaskFinished(long bookId) {

        }

        @Override
        public void onPrioritizedTaskFailed(ErrorReason reason) {

        }
    }

    public interface Listener {

        void onTaskProgress(String node, FSProvider.DownloadProgress progress);

        void onTaskFailed(String node, ErrorReason reason);

        void onTaskQueued(String node);

        void onTaskFinished(String node);

        void onPrioritizedTaskFinished(long bookId);

        void onPrioritizedTaskFailed(ErrorReason reason);

        void onLoaderLinkTaskFailed(String node);

    }
    //endregion
}
