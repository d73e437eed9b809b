/*
 * Walks one app process through the "app moved" prompt that opens over MainActivity: shown at the
 * first start, put off with "not now", snoozed for the rest of the day, shown again a day later,
 * then turned off with "never". Lifecycles are stepped by hand with ActivityController so that
 * MainActivity is stopped while the prompt covers it and resumed when the prompt closes. The
 * snooze is tested by moving the stored dismissal time back instead of waiting.
 */
package com.evderio.ebookreader.moved;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.ui.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The "app moved" prompt of the production build (FeatureFlags.Controls.showFullscreen). */
@RunWith(RobolectricTestRunner.class)
public class MovedScreenTest {

    @Test
    public void shownAtTheFirstStartThenSnoozedForADayUntilNever() {
        AppStart.processStart();
        ActivityController<MainActivity> main = AppStart.toMain();
        ActivityController<MovedScreenActivity> moved = open(main);
        // The default test locale gives the English label.
        assertEquals("Get the new app", ((Button) moved.get().findViewById(R.id.moved_screen_primary_button)).getText().toString());

        moved.get().findViewById(R.id.moved_screen_not_now_button).performClick();
        // "Not now" finishes the prompt.
        assertTrue(moved.get().isFinishing());
        close(moved, main);
        // Back in the foreground the same day: snoozed.
        toBackgroundAndBack(main);
        // No activity started on return means the prompt did not open again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // Moving the dismissal back by one day makes it a day old, so the next return to the
        // foreground brings the prompt back.
        EbookReaderPrefs.MovedScreen.setDismissedAt(EbookReaderPrefs.MovedScreen.getDismissedAt() - Duration.ofDays(1).toMillis());
        toBackgroundAndBack(main);
        moved = open(main);
        moved.get().findViewById(R.id.moved_screen_never_button).performClick();
        close(moved, main);
        // After "never", even a dismissal time of 0, long past, brings no prompt.
        EbookReaderPrefs.MovedScreen.setDismissedAt(0);
        toBackgroundAndBack(main);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The process goes to the background for good, so the next test's app starts afresh.
        main.pause().stop().destroy();
        idle();
    }

    /** The prompt opens over MainActivity. */
    private static ActivityController<MovedScreenActivity> open(ActivityController<MainActivity> main) {
        ActivityController<MovedScreenActivity> moved = AppStart.next(MovedScreenActivity.class, main);
        // MainActivity is stopped while the prompt covers it.
        main.pause().stop();
        return moved;
    }

    /** The prompt, finished, uncovers MainActivity. */
    private static void close(ActivityController<MovedScreenActivity> moved, ActivityController<MainActivity> main) {
        moved.pause();
        // The same order the system uses: the covering activity pauses, the one below restarts and
        // resumes, then the covering one stops and is destroyed.
        main.restart().resume();
        moved.stop().destroy();
    }

    private static void toBackgroundAndBack(ActivityController<MainActivity> main) {
        main.pause().stop();
        idle();
        main.restart().resume();
        idle();
    }

    /** Past ProcessLifecycleOwner's delay before it reports the app in the background. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
