/*
 * Drives the app's push-message service directly under Robolectric and checks three outcomes. A
 * promotion message posts a notification whose tap intent opens the store section at the message's
 * URL. A purchase message makes the signed-in bookshelf reload and show the bought book. A new
 * token is saved to preferences and reported to the store along with the app's start.
 * Notifications and shelf changes land asynchronously, so each check polls with AppStart.waitFor
 * instead of asserting at once.
 */
package com.evderio.ebookreader.cloudmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.cloudmsg.fcm.EBRFirebaseMessagingService;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.store.StoreFragment;
import com.evderio.ebookreader.ui.MainActivity;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Messages from the push service. */
@RunWith(RobolectricTestRunner.class)
public class CloudMessagingTest {

    /**
     * JUnit applies this rule around every test; the account, sign-in and store helpers used below
     * come from the same class.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void promotionShowsANotificationWhoseTapOpensItsUrlInTheStore() {
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("type", "promotion")
                .addData("title", "Summer sale")
                .addData("body", "Half price on every cookbook")
                .addData("url", "https://www.shop.example/sale")
                .build());
        // The shadow records every notification the app posts, so counts and contents can be
        // asserted without a real status bar.
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The test waits for two notifications, not one: the promotion is expected to arrive
        // together with a group summary, which the loop below skips.
        AppStart.waitFor("the notification", () -> notifications.size() == 2);
        Notification promotion = null;
        // Keeps the last entry without the summary bit. With two posted and one of them the
        // summary, that entry is the promotion. If none matched, promotion stays null and the next
        // line fails with a NullPointerException instead of an assertion message.
        for (Notification n : notifications.getAllNotifications()) {
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                promotion = n;
            }
        }
        // Promotions are expected on their own channel, with title and text taken from the
        // payload's title and body keys.
        assertEquals("promotions_id", promotion.getChannelId());
        assertEquals("Summer sale", shadowOf(promotion).getContentTitle());
        assertEquals("Half price on every cookbook", shadowOf(promotion).getContentText());

        // The tap: the platform starts the notification's intent.
        Intent tap = shadowOf(promotion.contentIntent).getSavedIntent();
        // getSavedIntent gives back the intent wrapped by the PendingIntent, so starting
        // MainActivity with it replays a user's tap.
        ActivityController<MainActivity> main = AppStart.toMain(tap);
        Fragment section = main.get().getSupportFragmentManager().findFragmentById(R.id.section_container);
        assertTrue(section instanceof StoreFragment);
        // The fragment receives the URL after EbooksComUrls.resolve, so the expected value goes
        // through the same call instead of being the raw string.
        assertEquals(EbooksComUrls.resolve("https://www.shop.example/sale"), section.requireArguments().getString("uri"));
        // Opened, the promotion leaves the status bar, and with it its group's summary.
        assertEquals(0, notifications.size());
    }

    @Test
    public void purchaseRefreshesTheBookshelf() throws Exception {
        // The account's email is taken before sign-in, so the purchase below is recorded against
        // the same account.
        String email = StandIns.account();
        ActivityController<MainActivity> main = AppStart.toMain();
        StandIns.signIn(main);
        RecyclerView shelf = main.get().findViewById(R.id.book_recycler);
        // Waiting until no loading text remains makes the next assertion check the real shelf and
        // not an interim row.
        AppStart.waitFor("the account's books", () -> !shows(shelf, "Loading"));
        // Proves the book is absent before the purchase, so its later appearance can only come
        // from the message.
        assertFalse(shows(shelf, "Café Stories"));

        // Bought on the store's site; the message comes minutes later.
        StandIns.store().addPurchase(email, StandIns.BOOK);
        // Advances the main looper's clock by five minutes of virtual time, matching the delay
        // described above, before the message arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // A purchase message carries only its type; it needs no title, body or URL.
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("type", "purchase").build());
        AppStart.waitFor("the bought book on the shelf", () -> shows(shelf, "Café Stories"));
    }

    /** True when the shelf, scrolled to its end, shows the text. */
    private static boolean shows(RecyclerView shelf, String text) {
        // Scrolls to the last item first, so a book added at the end is laid out and its text can
        // be read.
        shelf.scrollToPosition(shelf.getAdapter().getItemCount() - 1);
        // The match is by substring, so a row whose text only contains the wanted words still
        // counts.
        return AppStart.texts(shelf).stream().anyMatch(shown -> shown.contains(text));
    }

    @Test
    public void aNewTokenIsStoredAndSentWithTheStart() {
        AppStart.toMain();
        // Calls onNewToken on a freshly created service, the same entry point Firebase Messaging
        // uses when it issues a token.
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onNewToken("token-4");
        // The token is read back without waiting, so it must be stored before onNewToken returns.
        assertEquals("token-4", EbookReaderPrefs.General.getNotificationToken());
        // Polls the store until it lists, under the new token, the device action that the label
        // calls ON_START. The start that triggers it comes from toMain above.
        AppStart.waitFor("ON_START", () -> StandIns.store().deviceActions("token-4").contains("5"));
    }

    /** Hands the message to the app's messaging service, as the push service does. */
    private static void receive(RemoteMessage message) {
        // A new service is built and created for each message, so onCreate runs before every
        // onMessageReceived call.
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }
}
