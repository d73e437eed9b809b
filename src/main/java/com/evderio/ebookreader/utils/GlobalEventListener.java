/*
 * Runs an Action0 whenever the app's local broadcast for a given Event arrives. One receiver is
 * built in the constructor and reused, so register and unregister act on the same instance. Calls
 * should be paired, and the action runs for every matching broadcast whatever the intent carries.
 */
package com.evderio.ebookreader.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rx.functions.Action0;

public class GlobalEventListener {

    /**
     * Each event maps to the action string used to send and filter the matching local broadcast.
     */
    public enum Event {
        PURCHASE("purchase"),
        UPDATE_ADS("update_ads");

        private String action;

        Event(String action) {
            this.action = action;
        }

        public String getAction() {
            return action;
        }
    }

    private final LocalBroadcastManager localBroadcastManager;
    private final Event event;
    private final BroadcastReceiver receiver;

    public GlobalEventListener(LocalBroadcastManager localBroadcastManager, Event event, Action0 andAction) {
        this.localBroadcastManager = localBroadcastManager;
        this.event = event;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                andAction.call();
            }
        };
    }

    /**
     * The filter matches only this event's action, so other local broadcasts do not trigger the
     * action.
     */
    public void register() {
        localBroadcastManager.registerReceiver(receiver,
                new IntentFilterBuilder()
                        .addAction(event.action)
                        .build());
    }

    public void unregister() {
        localBroadcastManager.unregisterReceiver(receiver);
    }
}
