/*
 * Carries download and import task events between components over the app's local broadcast
 * manager. Static send methods pack each event into an Intent with a fixed action string and
 * extras. An instance receives the seven actions in FILTER only between register and unregister,
 * and turns each intent back into one Listener callback. The two abstract listener bases leave
 * either the per-node callbacks or the prioritized ones empty.
 */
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

public class GetBooksReceiver extends BroadcastReceiver {
    /**
     * Must list the same action strings as the switch in onReceive: an action missing here is
     * never delivered, and one missing there is ignored.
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

    /**
     * Senders and receivers share the one manager from EbookReaderAppBase, so broadcasts stay
     * inside the app process.
     */
    private static LocalBroadcastManager getBroadcastManager() {
        return EbookReaderAppBase.getLocalBroadcastManager();
    }

    /**
     * The string travels under the node extra but reaches listeners through onMessage.
     */
    public static void sendLoaderLinkTaskFailed(String node) {
        getBroadcastManager().sendBroadcast(
                new Intent("loader_link_task-failed")
                        .putExtra("node", node)
        );
    }

    /**
     * The reason is read back with getSerializableExtra and cast to ErrorReason, so it has to
     * survive that round trip.
     */
    public static void sendPrioritizedTaskFailed(ErrorReason reason) {
        getBroadcastManager().sendBroadcast(
                new Intent("prioritized-task-failed")
                        .putExtra("reason", reason)
        );
    }

    /**
     * For errors found before any task runs (ImportRunner); listeners get them as prioritized
     * task failures.
     */
    public static void reportError(ErrorReason reason) {
        sendPrioritizedTaskFailed(reason);
    }


    /**
     * The book id goes under the book-id extra; on receipt a missing extra becomes -1.
     */
    public static void sendPrioritizedTaskFinished(long bookId) {
        getBroadcastManager().sendBroadcast(
                new Intent("prioritized-task-finished")
                        .putExtra("book-id", bookId)
        );
    }

    /**
     * The node key says which task failed; the reason is cast back to ErrorReason on receipt.
     */
    public static void sendTaskFailed(String node, ErrorReason reason) {
        getBroadcastManager().sendBroadcast(
                new Intent("task-failed")
                        .putExtra("node", node)
                        .putExtra("reason", reason)
        );
    }

    public static void sendTaskFinished(String node) {
        getBroadcastManager().sendBroadcast(
                new Intent("task-finished")
                        .putExtra("node", node)
        );
    }

    /**
     * Progress is cast back to FSProvider.DownloadProgress on receipt, so it is stored as a
     * serializable extra.
     */
    public static void sendTaskProgress(String node, FSProvider.DownloadProgress progress) {
        getBroadcastManager().sendBroadcast(
                new Intent("task-progress")
                        .putExtra("node", node)
                        .putExtra("progress", progress)
        );
    }

    public static void sendTaskQueued(String node) {
        getBroadcastManager().sendBroadcast(
                new Intent("task-queued")
                        .putExtra("node", node)
        );
    }

    //region Lifecycle
    public void register() {
        // No callbacks arrive before this; each register needs a matching unregister, or the
        // manager keeps holding this receiver and its listener.
        getBroadcastManager().registerReceiver(this, FILTER);
    }

    public void unregister() {
        LocalBroadcastManager manager = getBroadcastManager();
        manager.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // An action outside the cases falls through without any callback.
        switch (intentAction) {
            case "task-finished":
                listener.onSuccess(intent.getStringExtra("node"));
                break;
            case "task-queued":
                listener.onStateChanged(intent.getStringExtra("node"));
                break;
            case "task-failed":
                listener.onFailure(intent.getStringExtra("node"), (ErrorReason) intent.getSerializableExtra("reason"));
                break;
            case "task-progress":
                listener.onProgress(intent.getStringExtra("node"), (FSProvider.DownloadProgress) intent.getSerializableExtra("progress"));
                break;
            case "prioritized-task-finished":
                // -1 marks a broadcast that carried no book id.
                listener.onBookReady(intent.getLongExtra("book-id", -1));
                break;
            case "prioritized-task-failed":
                listener.onError((ErrorReason) intent.getSerializableExtra("reason"));
                break;
            case "loader_link_task-failed":
                listener.onMessage(intent.getStringExtra("node"));
                break;
        }
    }

    /**
     * No-op for the per-node task callbacks, so subclasses implement only the prioritized ones and
     * onMessage.
     */
    public static abstract class PrioritizedListener implements Listener {
        @Override
        public void onProgress(String node, FSProvider.DownloadProgress progress) {

        }

        @Override
        public void onFailure(String node, ErrorReason reason) {

        }

        @Override
        public void onSuccess(String node) {

        }

        @Override
        public void onStateChanged(String node) {

        }
    }

    /**
     * No-op for the prioritized callbacks. onMessage stays abstract in both base classes.
     */
    public static abstract class NonPrioritizedListener implements Listener {
        @Override
        public void onBookReady(long bookId) {

        }

        @Override
        public void onError(ErrorReason reason) {

        }
    }

    /**
     * Receives the events decoded by onReceive; each action maps to exactly one method.
     */
    public interface Listener {

        /**
         * Called for each task-progress broadcast with the node key and its download progress.
         */
        void onProgress(String node, FSProvider.DownloadProgress progress);

        /**
         * Called when a per-node task fails, with the reason passed to sendTaskFailed.
         */
        void onFailure(String node, ErrorReason reason);

        /** A task was queued for the node. */
        void onStateChanged(String node);

        /**
         * Called when the task for this node has finished.
         */
        void onSuccess(String node);

        /** The prioritized task finished with this book id. */
        void onBookReady(long bookId);

        /** The prioritized task failed. */
        void onError(ErrorReason reason);

        /** A book link could not be loaded; the text is the server's message. */
        void onMessage(String message);

    }
    //endregion
}
