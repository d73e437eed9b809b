/*
 * Receives Firebase Cloud Messaging callbacks for the app. Each incoming data payload is parsed
 * into a typed message. A purchase message triggers a local purchase broadcast, and a promotion
 * message is turned into a Message and shown as a PROMOTION notification in the background. Other
 * parsed types are ignored, and any exception is logged rather than rethrown. New registration
 * tokens are saved to preferences and sent by local broadcast to any
 * LocalFCMTokenBroadcastReceiver that is registered.
 */
package com.evderio.ebookreader.cloudmsg.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.commands.PurchaseCommand;
import com.evderio.ebookreader.cloudmsg.commands.SendNotificationCommand;
import com.evderio.ebookreader.cloudmsg.fcm.models.FCMRawDataParser;
import com.evderio.ebookreader.cloudmsg.fcm.models.FCMRemoteMessage;
import com.evderio.ebookreader.cloudmsg.fcm.models.PromotionMessage;
import com.evderio.ebookreader.cloudmsg.fcm.models.PurchaseMessage;
import com.evderio.ebookreader.cloudmsg.models.Message;
import com.evderio.ebookreader.utils.SLogBase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class EBRFirebaseMessagingService extends FirebaseMessagingService {
    private FCMRawDataParser rawDataParser;

    private Message toMessage(int id, PromotionMessage message) {
        return new Message(id,
                           message.title,
                           message.body,
                           message.url);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The parser is created here, before any message callback uses it.
        rawDataParser = new FCMRawDataParser();
    }

    @Override
    public void onDeletedMessages() {
        SLogBase.cloudMessagingLog.debug("EFMS.onDeletedMessages()");

        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            SLogBase.cloudMessagingLog.debug("EFMS.onMessageReceived() data: " + remoteMessage.getData());
            // Parsing works only on the data map, so any notification payload of the remote
            // message plays no part here.
            FCMRemoteMessage fcmMessage = rawDataParser.parse(remoteMessage.getData());

            if (fcmMessage instanceof PurchaseMessage) {
                new PurchaseCommand().broadcastPurchase();
            } else if (fcmMessage instanceof PromotionMessage) {
                // The promotion gets its notification id from UtilNotification's stored id, which
                // then serves as the request code for its pending intent.
                Message message = toMessage(UtilNotification.getStoredNotificationId(),
                                            (PromotionMessage) fcmMessage);
                new SendNotificationCommand(this, message, UtilNotification.NotificationType.PROMOTION).send();
            }
        } catch (Exception e) {
            // Catching here means a bad payload or a failed parse is only logged and never crashes
            // the messaging service.
            SLogBase.notificationsLog.logThrowableMessage(e, "Cannot process notification");
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        SLogBase.cloudMessagingLog.debug("EFIIS.onTokenRefresh()");
        Log.i("onrefresh fcm token: ", "received");
        // The token is saved before the broadcast, so listeners reacting to the broadcast can
        // already read it from preferences.
        EbookReaderPrefs.General.setNotificationToken(token);
        LocalFCMTokenBroadcastReceiver.broadcastToken(this, token);
    }
}
