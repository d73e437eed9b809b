/*
 * Registers a Firebase messaging service that ignores every incoming message.
 */
package com.evderio.ebookreader.notifications;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EBRFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) { }
}
