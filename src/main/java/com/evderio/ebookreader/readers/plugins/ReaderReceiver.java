/*
 * Relays reader events over the app's local broadcast manager. Static senders post book-loaded and
 * show-new-position intents. An instance, between register and unregister, turns matching intents
 * into Listener callbacks. The filter also accepts jump-to-position, whose cursor is read from the
 * text-cursor extra.
 */
package com.evderio.ebookreader.readers.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.utils.IntentFilterBuilder;

public class ReaderReceiver extends BroadcastReceiver {
    /**
     * Shared by every instance; lists the three actions that onReceive handles.
     */
    private static IntentFilter intentFilter = new IntentFilterBuilder()
        .addAction("book-loaded")
        .addAction("jump-to-position")
        .addAction("show-new-position").build();

    private static LocalBroadcastManager getLocalBroadcastManager() {
        return EbookReaderAppBase.getLocalBroadcastManager();
    }

    private Listener listener;

    public ReaderReceiver(Listener listener) {
        this.listener = listener;
    }

    public static void sendBookLoaded() {
        getLocalBroadcastManager().sendBroadcast(new Intent("book-loaded"));
    }

    /**
     * Both places travel as string extras under the keys that onReceive reads back.
     */
    public static void sendNewPosition(String oldReadingPlace, String newReadingPlace) {
        getLocalBroadcastManager().sendBroadcast(new Intent("show-new-position")
                .putExtra("old_reading_place", oldReadingPlace)
                .putExtra("new_reading_place", newReadingPlace));
    }

    /**
     * Pair with unregister, since the manager keeps a reference to this receiver until then.
     */
    public void register() {
        getLocalBroadcastManager().registerReceiver(this, intentFilter);
    }

    public void unregister() {
        getLocalBroadcastManager().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Intents with any other action produce no callback.
        switch (action) {
            case "book-loaded":
                listener.onBookLoaded();
                break;

            case "jump-to-position": {
                // This is null when the sender omitted the extra, and it is passed on unchanged.
                String position = intent.getStringExtra("text-cursor");
                listener.onJumpToPosition(position);

                break;
            }
            case "show-new-position":
                String oldReadingPlace = intent.getStringExtra("old_reading_place");
                String newReadingPlace = intent.getStringExtra("new_reading_place");
                listener.onNewPosition(oldReadingPlace, newReadingPlace);
                break;
        }
    }

    public interface Listener {
        void onBookLoaded();
        void onJumpToPosition(String cursor);
        void onNewPosition(String oldReadingPlace, String newReadingPlace);
    }
}
