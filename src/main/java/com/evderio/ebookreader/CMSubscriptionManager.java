/*
 * Keeps the app's cloud-messaging token handling and topic subscriptions in step with the session.
 * start() builds a local broadcast receiver for token events. If FCMWrapper has no token yet, it
 * registers the receiver and asks for a token; otherwise it sends an ON_START token request at
 * once. It then follows Session changes on the main thread, registering or unregistering the
 * receiver as shouldRegisterToken decides, and subscribes the news topics plus the unauthorized
 * topics according to login state. stop() cancels the Rx subscription and unregisters the
 * receiver.
 */
package com.evderio.ebookreader;

import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.cloudmsg.FCMWrapper;
import com.evderio.ebookreader.cloudmsg.fcm.LocalFCMTokenBroadcastReceiver;
import com.evderio.ebookreader.cloudmsg.models.TopicSource;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.clouds.models.TokenRequest;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.utils.IntentFilterBuilder;

import java8.util.Optional;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class CMSubscriptionManager {
    private Context context;
    private Subscription subscription;
    private LocalFCMTokenBroadcastReceiver tokenReceiver;

    public CMSubscriptionManager(final Context context) {
        this.context = context;
    }

    /**
     * Runs for each token broadcast the receiver gets and sends an ON_START token request through
     * EbooksComCommands.
     */
    private static void requestTokenOnStart(final String token) {
        EbooksComCommands.sendTokenRequest(TokenRequest.Action.ON_START);
    }

    /**
     * Applied to every Session change; the session value is only tested for presence.
     */
    private static Boolean shouldRegisterToken(final Optional tokenBroadcastForSession) {
        // The receiver stays registered only while no token is known and the session value is
        // empty.
        return FCMWrapper.getInstance().getToken() == null && !tokenBroadcastForSession.isPresent();
    }

    /**
     * True registers and false unregisters the one receiver with this context's
     * LocalBroadcastManager, using the filter built in setupTokenSubscription.
     */
    private void setTokenReceiverRegistered(final IntentFilter filter, final Boolean shouldRegister) {
        if (shouldRegister) {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(tokenReceiver, filter);
        } else {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(tokenReceiver);
        }
    }

    private void setupTokenSubscription() {
        // The receiver is built before any registration, so release() and stop() unregister this
        // same instance.
        this.tokenReceiver = new LocalFCMTokenBroadcastReceiver(token -> requestTokenOnStart(token));
        final String ACTION_TOKEN = "action-token";
        IntentFilter filter = new IntentFilterBuilder()
                .addAction(ACTION_TOKEN)
                .build();
        // Register with LocalBroadcastManager while no FCM token is known yet
        if (FCMWrapper.getInstance().getToken() == null) {
            LocalBroadcastManager.getInstance(this.context)
                    .registerReceiver(tokenReceiver, filter);
            // Request FCM token
            FCMWrapper.getInstance().sendGenerateTokenEvent();
        } else {
            EbooksComCommands.sendTokenRequest(TokenRequest.Action.ON_START);
        }

        // Registration changes run on the main thread, and the returned Subscription is kept so
        // release() can cancel it.
        subscription = Session.observeChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .map(CMSubscriptionManager::shouldRegisterToken)
                .subscribe(register -> setTokenReceiverRegistered(filter, register));
    }

    /**
     * Unauthorized topics are dropped while logged in and subscribed while logged out.
     */
    private void updateTopicSubscriptions() {
        if (Session.isLoggedIn()) {
            FCMWrapper.getInstance().unsubscribeFromTopics(TopicSource.getInstance().getUnauthorizedTopics());
        } else {
            FCMWrapper.getInstance().subscribeToTopics(TopicSource.getInstance().getUnauthorizedTopics());
        }
    }

    private void subscribeDefaultTopics() {
        FCMWrapper.getInstance().subscribeToTopics(TopicSource.getInstance().getNewsTopics());
        updateTopicSubscriptions();
    }

    private void release() {
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver);
    }

    public void start() {
        // Token setup runs before the topic subscriptions.
        setupTokenSubscription();
        subscribeDefaultTopics();
    }

    public void stop() {
        release();
        if (tokenReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(tokenReceiver);
        }
    }
}
