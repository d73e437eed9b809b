/*
 * Decides when MovedScreenActivity is shown over the rest of the app. register hooks both the
 * process lifecycle and every activity resume. Each process ON_START arms a one-shot check in
 * shared static state, and the next eligible resumed activity consumes it and may launch the
 * screen. The first start in a process forces the prompt; later returns to the foreground show it
 * only when it is not suppressed and at least a day has passed since the last dismissal.
 */
package com.evderio.ebookreader.moved;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.startup.SplashActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public final class MovedScreenPrompt {

    /**
     * False until the first ON_START in this process, so only that start is FORCED; being static,
     * it resets only when the process is recreated.
     */
    private static boolean started = false;

    /**
     * Armed by onProcessStart and reset to NONE by checkPrompt, so each foreground start leads to
     * at most one prompt decision.
     */
    private static Check state = Check.NONE;

    public static void register(Application application) {
        LifecycleEventObserver processObserver = MovedScreenPrompt::onProcessStart;
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processObserver);

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                // Runs on every resume; the state field turns all but the first eligible resume
                // after a start into a no-op.
                checkPrompt(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    static boolean isNewAppInstalled(Context context) {
        final PackageManager pm = context.getPackageManager();
        // Same test that MovedScreenActivity.openNewApp uses: a launch intent exists only when the
        // package is installed with a launchable activity.
        return pm.getLaunchIntentForPackage("com.evderio.reader.app") != null;
    }

    // The first start of the process forces the prompt, later starts only show it when snoozing is over
    private static void onProcessStart(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            state = started ? Check.SNOOZABLE : Check.FORCED;
            started = true;
        }
    }

    static void logEvent(Context context, String eventName) {
        // The null bundle logs the event without parameters; the same name also goes to the app
        // log.
        FirebaseAnalytics.getInstance(context).logEvent(eventName, null);
        Logs.app.info(eventName);
    }

    private static void checkPrompt(Activity activity) {
        // When the screen itself resumes, any pending check is cleared so it cannot launch a
        // second copy over itself.
        if (activity instanceof MovedScreenActivity) {
            state = Check.NONE;
            return;
        }
        // A splash or finishing activity leaves the check pending, so it carries over to the next
        // real activity instead of being lost.
        if (state == Check.NONE || activity instanceof SplashActivity || activity.isFinishing()) {
            return;
        }
        final boolean isFirstStart = state == Check.FORCED;
        // Cleared before deciding, so a "don't show" answer also uses up the check until the next
        // ON_START.
        state = Check.NONE;
        final boolean shouldOpen = shouldShowPrompt(isFirstStart);
        if (shouldOpen) {
            activity.startActivity(new Intent(activity, MovedScreenActivity.class));
        }
    }

    private static boolean shouldShowPrompt(boolean isFirstStart) {
        final boolean suppressed = EbookReaderPrefs.MovedScreen.isSuppressed();
        if (suppressed) {
            return false;
        }
        if (isFirstStart) {
            return true;
        }
        // Example: dismissed at 1,000,000 ms and now 87,400,000 ms gives 86,400,000, exactly one
        // day, so the prompt shows; because of abs, a stored time in the future is also measured
        // by its distance.
        final long dismissedAt = EbookReaderPrefs.MovedScreen.getDismissedAt();
        // one day
        return Math.abs(System.currentTimeMillis() - dismissedAt) >= 86400000L;
    }

    private MovedScreenPrompt() {
    }

    /**
     * NONE means nothing pending, FORCED means first start (skip the snooze), and SNOOZABLE means
     * a later start that honours the one-day snooze.
     */
    private enum Check {
        NONE,
        FORCED,
        SNOOZABLE
    }
}
