/*
 * Relays app-startup progress and completion through the app's LocalBroadcastManager. The static
 * send methods build intents carrying action strings and broadcast them. An instance registered
 * with register() receives those actions and forwards each one to its Listener. A receiver hears
 * only broadcasts sent after register() and before unregister().
 */
package com.evderio.ebookreader.startup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.startup.models.LaunchUser;
import com.evderio.ebookreader.utils.IntentFilterBuilder;

import java8.util.Optional;

public class LaunchReceiver extends BroadcastReceiver {

    /**
     * Lists the same three actions that onReceive switches on, so a new action must be added in
     * both places.
     */
    private static IntentFilter intentFilter = new IntentFilterBuilder()
            .addAction("start-progress")
            .addAction("update-progress")
            .addAction("launch-done")
            .build();

    private Listener listener;

    public LaunchReceiver(Listener listener) {
        this.listener = listener;
    }

    private static LocalBroadcastManager getBroadcastManager() {
        return EbookReaderAppBase.getLocalBroadcastManager();
    }

    private static void putUser(Intent intent, LaunchUser user) {
        LaunchUser.putInIntent(intent, user);
    }

    public interface Listener {
        void onUpdateProgress(int percent);
        void onLaunchDone(@Nullable LaunchUser user);
        void onStartProgress(int maxPercent);
    }

    public static void sendLaunchDone(@NonNull Optional<LaunchUser> user) {
        Intent intent = new Intent("launch-done");
        // With no user present, no user extra is written, and onLaunchDone gets whatever
        // LaunchUser.fromIntent returns for an intent without it.
        user.ifPresent(u -> putUser(intent, u));

        getBroadcastManager().sendBroadcast(intent);
    }

    public static void sendStartProgress() {
        // No "progress" extra is set, so onReceive passes its default of 100 as the maximum.
        Intent intent = new Intent("start-progress");
        getBroadcastManager().sendBroadcast(intent);
    }

    public void register() {
        getBroadcastManager().registerReceiver(this, intentFilter);
    }

    public void unregister() {
        getBroadcastManager().unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The filter lets only its three actions through, so the switch needs no default branch.
        switch (action) {
            case "start-progress":
                listener.onStartProgress(
                        intent.getIntExtra("progress", 100));
                break;
            case "update-progress":
                listener.onUpdateProgress(
                        intent.getIntExtra("progress", 0));
                break;
            case "launch-done":
                listener.onLaunchDone(LaunchUser.fromIntent(intent));
                break;
        }
    }
}
