/*
 * Checks when the rate-the-app dialog appears on the main screen: not until five days after the
 * first start, again five days after "remind me later", and never again once the user agrees and
 * the market page opens. Time passes by moving the stored date back between restarts, and each
 * restart destroys and rebuilds MainActivity.
 */
package com.evderio.ebookreader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.ui.dialogs.RateTheAppFragmentDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The prompt to rate the app. */
@RunWith(RobolectricTestRunner.class)
public class RateTheAppTest {

    @Test
    public void offeredFiveDaysAfterTheFirstStartUntilAnswered() {
        ActivityController<MainActivity> main = AppStart.toMain();
        assertNull(rateTheApp(main));
        // 4 days after the first start: no prompt yet.
        main = restart(main, Duration.ofDays(4));
        assertNull(rateTheApp(main));
        // 4 + 1 = 5 days in all, so the prompt is shown.
        main = restart(main, Duration.ofDays(1));

        // "Remind me later" waits five days more.
        rateTheApp(main).requireView().findViewById(R.id.share_the_love_dialog_remind_button).performClick();
        // 4 days after reminding: no prompt.
        main = restart(main, Duration.ofDays(4));
        assertNull(rateTheApp(main));
        // One day more makes 5, and the prompt is back.
        main = restart(main, Duration.ofDays(1));

        rateTheApp(main).requireView().findViewById(R.id.share_the_love_dialog_ok_button).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Agreeing opens the app's market listing by its package id.
        assertEquals("market://details?id=com.evderio.ebookreader", market.getDataString());
        // Even 30 days later the prompt stays away.
        main = restart(main, Duration.ofDays(30));
        assertNull(rateTheApp(main));
    }

    /**
     * Closes the app and starts it again after the given time. The app reads the wall clock,
     * which a test cannot move: the stored date of the last prompt moves back instead.
     */
    private static ActivityController<MainActivity> restart(ActivityController<MainActivity> main, Duration later) {
        main.pause().stop().destroy();
        // Subtracting the duration makes the stored date look that much older; calls add up, so 4
        // days then 1 day give 5.
        EbookReaderPrefs.RateTheApp.setLastUsedDate(EbookReaderPrefs.RateTheApp.getLastUsedDate() - later.toMillis());
        return AppStart.toMain();
    }

    private static RateTheAppFragmentDialog rateTheApp(ActivityController<MainActivity> main) {
        // Null while no fragment with the tag ShareTheLove is shown.
        return (RateTheAppFragmentDialog) main.get().getSupportFragmentManager().findFragmentByTag("ShareTheLove");
    }
}
