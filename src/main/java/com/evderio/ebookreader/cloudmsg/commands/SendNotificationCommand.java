/*
 * Shows a notification for a message off the calling thread. send() wraps the notification build
 * in an Observable, runs it on the computation scheduler, ignores the result, and logs any failure
 * together with the message.
 */
package com.evderio.ebookreader.cloudmsg.commands;

import android.content.Context;

import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.cloudmsg.models.Message;
import com.evderio.ebookreader.utils.Command;
import com.evderio.ebookreader.utils.SLogBase;

import rx.Observable;
import rx.schedulers.Schedulers;

public class SendNotificationCommand extends Command {
    private Message message;
    private UtilNotification.NotificationType type;
    private Context context;

    public SendNotificationCommand(Context context, Message message, UtilNotification.NotificationType type) {
        this.context = context;
        this.message = message;
        this.type = type;
    }

    private Object showNotification() throws Exception {
        UtilNotification.buildNotification(context, message, type);
        // The Callable needs a return value; RxJava 1 allows null emissions, so null just signals
        // completion.
        return null;
    }

    private static void onResult(Object result) {
    }

    private void onError(Throwable error) {
        SLogBase.rootLog.logThrowableMessage(error,
                                                  "Cannot show notification. Notification: " + message.toString());
    }

    public void send() {
        // A null message skips the work silently; because of this check, onError can always call
        // message.toString().
        if (message != null) {
            Observable.fromCallable(this::showNotification)
                      .subscribeOn(Schedulers.computation())
                      .subscribe(SendNotificationCommand::onResult,
                          this::onError);
        }
    }

}
