package com.evderio.ebookreader.cloudmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.cloudmsg.models.Download;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.store.StandIns;
import com.evderio.ebookreader.ui.MainActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 8 and 22: a signed-in reader's download notifications and their actions. */
@RunWith(RobolectricTestRunner.class)
public class DownloadNotificationsTest {

    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
    }

    @After
    public void tearDown() {
        StandIns.tearDown();
    }

    @Test
    public void failureFinishAndProgressWithTheirActions() throws Exception {
        StandIns.signIn(StandIns.account("secret", StandIns.BOOK));
        ActivityController<MainActivity> main = AppStart.toMain();
        notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // On mobile data the download is refused (Wi-Fi only by default).
        GetBooksService.scheduleEbooksComImport(main.get(), StandIns.BOOK, EbookReaderPrefs.Accounts.getAccountId());
        AppStart.waitFor("the failure", () -> download() != null);
        Notification failed = download();
        assertEquals("Café Stories", shadowOf(failed).getContentText());
        assertEquals(1, failed.actions.length);
        assertEquals("Download again", failed.actions[0].title.toString());

        StandIns.onWifi();
        failed.actions[0].actionIntent.send();
        AppStart.waitFor("the finished download", () -> download() != null && download().actions == null);
        long bookId = BooksContract.findEbooksComBook(main.get(), "ebookscom", StandIns.BOOK, true).get().id;
        Notification finished = download();
        assertEquals(0, finished.flags & Notification.FLAG_ONGOING_EVENT);

        // A tap opens the book.
        finished.contentIntent.send();
        assertEquals(bookId, AppStart.started(MainActivity.class).getLongExtra("book-id", -1));
        assertNull(download());

        // While it downloads: progress, and a cancel action.
        Download model = (Download) shadowOf(failed.actions[0].actionIntent).getSavedIntent().getSerializableExtra("notification-download");
        UtilNotification.buildNotification(main.get(), new Download(model.baseData.notificationId, model.timestamp, "Café Stories", "42.00%",
                model.encodedCompositeNode).setProgress(42), UtilNotification.NotificationType.DOWNLOAD);
        Notification progress = download();
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(42, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Cancel", progress.actions[0].title.toString());
        progress.actions[0].actionIntent.send();
        Intent notificationService = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The service runs the action; the download service's part is only looked at.
        Robolectric.buildService(NotificationService.class, notificationService).create().startCommand(0, 1);
        Intent[] cancel = new Intent[1];
        AppStart.waitFor("the cancel", false, () -> (cancel[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService()) != null);
        assertEquals(GetBooksService.class.getName(), cancel[0].getComponent().getClassName());
        assertEquals("CANCEL", String.valueOf(cancel[0].getSerializableExtra("key_action")));
        assertEquals(List.of(model.encodedCompositeNode), cancel[0].getStringArrayListExtra("CANCEL_LIST"));
    }

    /** The download's notification in the status bar (beside its group's summary), or null. */
    private Notification download() {
        for (Notification n : notifications.getAllNotifications()) {
            if ("downloads_id".equals(n.getChannelId()) && (n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                return n;
            }
        }
        return null;
    }
}
