/*
 * Turns incoming Firebase data messages into promotion notifications. The payload map is parsed
 * into a Message. When that gives a Message, it gets a fresh notification id and is shown in the
 * PROMOTION group on an RxJava computation thread, off the callback's thread. If parsing gives
 * null, the message is logged and dropped.
 */
package com.evderio.ebookreader.cloudmsg;

import com.evderio.ebookreader.cloudmsg.models.Group;
import com.evderio.ebookreader.cloudmsg.models.Message;
import com.evderio.ebookreader.utils.SLog;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import rx.Observable;
import rx.schedulers.Schedulers;

public class EBRFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Message message = retrieveMessage(remoteMessage);
        SLog.CM.d("EFMS.onMessageReceived() message: " + message);
        if (message != null) {
            // fromCallable runs the work lazily at subscription, on the scheduler chosen by
            // subscribeOn, so onMessageReceived returns without waiting for the notification.
            Observable.fromCallable(() -> {
                message.setId(UtilNotification.getNextNotificationId());
                UtilNotification.showNotification(this, message, Group.PROMOTION);
                return null;
            })
                    .subscribeOn(Schedulers.computation())
                    .subscribe(c -> {}, throwable -> {
                        SLog.ROOT.el(throwable, "Cannot show notification. Notification: " + message.toString());
                    });
        }
    }

    @Override
    public void onDeletedMessages() {
        SLog.CM.d("EFMS.onDeletedMessages()");
        super.onDeletedMessages();

    }

    private Message retrieveMessage(RemoteMessage remoteMessage) {
        Message result = null;
        if (remoteMessage.getData() != null) {
            Map<String, String> data = remoteMessage.getData();
            result = Message.inflateFromMap(data);
        }
        return result;
    }

}
