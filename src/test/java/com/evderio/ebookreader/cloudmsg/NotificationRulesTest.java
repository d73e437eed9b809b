/*
 * Checks two rules of the app's push-message service. First, the payload's type key decides
 * whether a notification is posted at all. Second, a group summary stays exactly as long as at
 * least one notification of its group does. The helper items filters summaries out of the shadowed
 * notification manager, and id finds an active notification's id by its title, so each test can
 * act on single notifications.
 */
package com.evderio.ebookreader.cloudmsg;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.cloudmsg.fcm.EBRFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The rules messages and notifications follow. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    /**
     * The shadow is read fresh on each call, so counts reflect whatever has been posted or
     * cancelled so far.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void aMessageWithoutATypeIsAPromotionAndAnUnknownTypeIsDropped() {
        EBRFirebaseMessagingService service = Robolectric.buildService(EBRFirebaseMessagingService.class).create().get();
        // The unknown type is sent first. If it were shown, items would also reach one entry, and
        // only the title check below tells the two apart.
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("type", "coupon").addData("title", "Coupon").build());
        // This message has no type key; the test expects it to be handled as a promotion.
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("title", "News").addData("body", "b").build());
        AppStart.waitFor("the promotion", () -> items().size() == 1);
        assertEquals("News", shadowOf(items().get(0)).getContentTitle());
    }

    @Test
    public void aGroupSummaryStaysWhileOneOfItsNotificationsDoes() {
        EBRFirebaseMessagingService service = Robolectric.buildService(EBRFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("title", "One").build());
        AppStart.waitFor("the first", () -> items().size() == 1);
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("title", "Two").build());
        AppStart.waitFor("the second", () -> items().size() == 2);
        // Three notifications: the two items plus the one summary they share.
        assertEquals(3, notifications.size());

        Context context = RuntimeEnvironment.getApplication();
        // The test expects cancelNotification to drop the summary only together with the group's
        // last item: after this call one item and the summary remain, and after the next none.
        UtilNotification.cancelNotification(context, id("One"));
        assertEquals(2, notifications.size());
        UtilNotification.cancelNotification(context, id("Two"));
        assertEquals(0, notifications.size());
    }

    private List<Notification> items() {
        List<Notification> items = new ArrayList<>();
        for (Notification n : notifications.getAllNotifications()) {
            // FLAG_GROUP_SUMMARY is one bit of flags, so it is tested with a mask.
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                items.add(n);
            }
        }
        return items;
    }

    private int id(String title) {
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            if (title.equals(shadowOf(n.getNotification()).getContentTitle())) {
                return n.getId();
            }
        }
        // Fails the test when no active notification has the title, instead of returning an id
        // that matches nothing.
        throw new AssertionError("no notification " + title);
    }
}
