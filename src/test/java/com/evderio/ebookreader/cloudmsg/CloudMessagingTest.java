package com.evderio.ebookreader.cloudmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.StoreStandIn;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.fcm.EBRFirebaseMessagingService;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.store.StoreFragment;
import com.evderio.ebookreader.ui.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 22: messages from the push service. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {

    @Rule
    public final StoreStandIn store = new StoreStandIn();

    @Test
    public void promotionShowsANotificationWhoseTapOpensItsUrlInTheStore() {
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "promotion")
                .addData("title", "Summer sale")
                .addData("body", "Half price on every cookbook")
                .addData("url", "https://www.shop.example/sale")
                .build());
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        AppStart.waitFor("the notification", () -> notifications.size() == 2);
        Notification promotion = null;
        for (Notification n : notifications.getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                promotion = n;
            }
        }
        assertEquals("promotions_id", promotion.getChannelId());
        assertEquals("Summer sale", shadowOf(promotion).getContentTitle());
        assertEquals("Half price on every cookbook", shadowOf(promotion).getContentText());

        // The tap: the platform starts the notification's intent.
        Intent tap = shadowOf(promotion.contentIntent).getSavedIntent();
        ActivityController<MainActivity> main = AppStart.toMain(tap);
        Fragment section = main.get().getSupportFragmentManager().findFragmentById(R.id.section_container);
        assertTrue(section instanceof StoreFragment);
        assertEquals(EbooksComUrls.resolve("https://www.shop.example/sale"), section.requireArguments().getString("uri"));
        // Opened, the promotion leaves the status bar, and with it its group's summary.
        assertEquals(0, notifications.size());
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheStart() {
        AppStart.toMain();
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onNewToken("token-4");
        assertEquals("token-4", EbookReaderPrefs.General.getNotificationToken());
        AppStart.waitFor("ON_START", () -> store.get().deviceActions("token-4").contains("5"));
    }

    /** Hands the message to the app's messaging service, as the push service does. */
    private static void receive(RemoteMessage message) {
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }
}
