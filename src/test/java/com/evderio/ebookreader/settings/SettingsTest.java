/*
 * Checks the settings screen opened from the main screen: which preference rows show when signed
 * out, that the two checkboxes default on and keep their new values after the screen is recreated,
 * that turning notifications off is reported to the store for the messaging token, and that the
 * checkbox flips back when the store cannot be reached. It also checks the accessibility feedback
 * mail intent and logging out when signed in. The helpers read preferences through the
 * PreferenceFragment found by R.id.settings_fragment, and click taps a row by its position in the
 * list shown on screen, so a preference that is not listed cannot be clicked.
 */
package com.evderio.ebookreader.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.StandIns;
import com.evderio.ebookreader.cloudmsg.fcm.EBRFirebaseMessagingService;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The settings screen, and switching notifications off on the server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The StandIns rule prepares the store and account support for each test in this class.
     */
    @Rule
    public final StandIns standIns = new StandIns();

    @Test
    public void settingsAreShownAndStored() {
        ActivityController<MainActivity> main = AppStart.toMain();
        // Gives the app a messaging token first, so that the notifications change below has a
        // device token to report to the store.
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onNewToken("token-2");
        main.get().findViewById(R.id.section_settings).performClick();
        ActivityController<SettingsActivity> settings = AppStart.next(SettingsActivity.class, main);

        // Signed out, without the sync feature: no account, logout or sync entries.
        assertEquals(List.of("ebooks_on_wifi_only", "enable_notifications", "recover_books", "export_books",
                "terms_of_use", "privacy_policy", "accessibility_feedback", "pref_ver"), keys(settings));
        // The version row's summary must match the build name exactly.
        assertEquals("Version 5.3.1 (local)", preference(settings, "pref_ver").getSummary());
        assertTrue(((CheckBoxPreference) preference(settings, "ebooks_on_wifi_only")).isChecked());
        assertTrue(((CheckBoxPreference) preference(settings, "enable_notifications")).isChecked());

        // Each click runs the looper afterwards, so the stored preferences have changed by the
        // time they are read just below.
        click(settings, "ebooks_on_wifi_only");
        click(settings, "enable_notifications");
        assertFalse(EbookReaderPrefs.Sync.isDownloadWifiOnly());
        assertFalse(EbookReaderPrefs.General.isNotificationsEnabled());
        // The wait named DISABLE_NOTIFICATIONS passes once the store has recorded action code 3
        // for this device's token.
        AppStart.waitFor("DISABLE_NOTIFICATIONS", () -> StandIns.store().deviceActions("token-2").contains("3"));

        // Shown again as stored.
        settings.pause().stop().destroy();
        // A new screen built from the same intent must show the stored unchecked values, not the
        // defaults.
        ActivityController<SettingsActivity> again = AppStart.start(settings.getIntent());
        assertFalse(((CheckBoxPreference) preference(again, "ebooks_on_wifi_only")).isChecked());
        assertFalse(((CheckBoxPreference) preference(again, "enable_notifications")).isChecked());
    }

    @Test
    public void notificationsSettingIsRestoredWithTheCheckboxWhenTheServerCannotBeReached() {
        ActivityController<MainActivity> main = AppStart.toMain();
        Robolectric.buildService(EBRFirebaseMessagingService.class).create().get().onNewToken("token-2");
        main.get().findViewById(R.id.section_settings).performClick();
        ActivityController<SettingsActivity> settings = AppStart.next(SettingsActivity.class, main);
        CheckBoxPreference box = (CheckBoxPreference) preference(settings, "enable_notifications");
        // With the store stopped, turning notifications off cannot be reported, and the app must
        // tick the box again on its own.
        StandIns.store().stop();

        click(settings, "enable_notifications");
        AppStart.waitFor("the checkbox flipped back", box::isChecked);
        // After the flip back, the stored preference must agree with the checkbox, so screen and
        // setting do not drift apart.
        assertEquals(box.isChecked(), EbookReaderPrefs.General.isNotificationsEnabled());
    }

    @Test
    public void accessibilityFeedbackMailIsAddressedToTheFeedbackAddress() {
        ActivityController<MainActivity> main = AppStart.toMain();
        main.get().findViewById(R.id.section_settings).performClick();
        ActivityController<SettingsActivity> settings = AppStart.next(SettingsActivity.class, main);

        click(settings, "accessibility_feedback");
        // The feedback row starts an outgoing mail whose only recipient is the feedback address
        // from the app's string resources.
        Intent mail = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[] {settings.get().getString(R.string.accessibility_feedback_email)},
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void signedInTheAccountEntriesShowAndLogoutSignsOut() throws Exception {
        // An account exists and is signed in before the settings open, which adds the
        // account_details and logout rows to the list.
        StandIns.account();
        ActivityController<MainActivity> main = AppStart.toMain();
        StandIns.signIn(main);
        main.get().findViewById(R.id.section_settings).performClick();
        ActivityController<SettingsActivity> settings = AppStart.next(SettingsActivity.class, main);
        assertTrue(keys(settings).containsAll(List.of("account_details", "logout")));

        click(settings, "logout");
        // Logout asks for confirmation first; confirming it finishes the settings screen and ends
        // the session.
        AppStart.positive();
        AppStart.waitFor("the sign-out", () -> settings.get().isFinishing());
        assertFalse(Session.isLoggedIn());
    }

    private static PreferenceFragment fragment(ActivityController<SettingsActivity> settings) {
        // Uses the framework FragmentManager, not the support one, since the settings fragment is
        // an android.preference.PreferenceFragment.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_fragment);
    }

    private static Preference preference(ActivityController<SettingsActivity> settings, String key) {
        return fragment(settings).findPreference(key);
    }

    /**
     * Builds the keys from the list adapter in on-screen order, so the result lists only the rows
     * actually shown, in their order.
     */
    private static List<String> keys(ActivityController<SettingsActivity> settings) {
        List<String> keys = new ArrayList<>();
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            keys.add(((Preference) list.getAdapter().getItem(i)).getKey());
        }
        return keys;
    }

    /** Taps the preference's row in the list. */
    private static void click(ActivityController<SettingsActivity> settings, String key) {
        // The row position comes from a fresh read of the shown keys; a key that is not shown
        // fails the test with its name instead of clicking a wrong row.
        int i = keys(settings).indexOf(key);
        if (i < 0) {
            throw new AssertionError("no preference " + key);
        }
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        // Builds the row view from the adapter and passes it, with the adapter's own id, to
        // performItemClick, so the preference sees a normal list-row click.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        // Runs pending looper work so that the effects of the click are visible when the method
        // returns.
        AppStart.idle();
    }
}
