package com.evderio.ebookreader;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.db.EbookDatabaseHelper;
import com.evderio.ebookreader.utils.time.ExactTime;

import java.time.Instant;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts the app as a new process, but Robolectric keeps the static fields of the app's
 * classes from one test to the next. Before each test's application and providers are created, and
 * once the threads of the test before have stopped running the app's code, this
 * clears the process-wide state that would still point at the previous test: DatabaseFactory's
 * database helper (its file and launch actions), the context of EbookReaderPrefs, FileProvider's
 * roots, ExactTime's NTP offset and the LocalBroadcastManager with the receivers of the test before. Registered in META-INF/services.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        awaitAppThreads();
        EbookDatabaseHelper database = ReflectionHelpers.getStaticField(DatabaseFactory.class, "database");
        if (database != null) database.close();
        ReflectionHelpers.setStaticField(DatabaseFactory.class, "database", null);
        ReflectionHelpers.setStaticField(EbookReaderPrefs.class, "appContext", null);
        ReflectionHelpers.setStaticField(ExactTime.class, "lastSyncMillis", 0L);
        ReflectionHelpers.setStaticField(ExactTime.class, "ntpOffset", 0L);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Waits until no thread of the test before runs the app's code any more (a download, a launch
     * action, a migration), so that none of them opens the database again after it is closed
     * here, with the previous test's files, for the next test to find.
     */
    private static void awaitAppThreads() {
        Instant end = Instant.now().plusMillis(AppStart.TIMEOUT_MS);
        int idleChecks = 0;
        while (idleChecks < 3 && Instant.now().isBefore(end)) {
            idleChecks = runsAppCode() ? 0 : idleChecks + 1;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static boolean runsAppCode() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // A looper thread that waits for its next message with no time limit (a page-layout
            // thread between books) runs nothing; one that waits inside the app's work (a download
            // blocking on its response) still does.
            if (thread.getKey() == Thread.currentThread()
                    || (thread.getKey().getState() == Thread.State.WAITING && waitsForAMessage(thread.getValue()))) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().startsWith("com.evderio.ebookreader.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean waitsForAMessage(StackTraceElement[] frames) {
        for (StackTraceElement frame : frames) {
            if (frame.getClassName().equals("android.os.MessageQueue") && frame.getMethodName().equals("next")) {
                return true;
            }
        }
        return false;
    }
}
