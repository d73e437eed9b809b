package com.evderio.ebookreader;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evderio.ebookreader.db.EbookDatabaseHelper;
import com.evderio.ebookreader.utils.time.ExactTime;

import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test starts the app as a new process, but Robolectric keeps the static fields of the app's
 * classes from one test to the next. Before each test's application and providers are created, this
 * clears the process-wide state that would still point at the previous test: DatabaseFactory's
 * database helper (its file and launch actions), the context of EbookReaderPrefs, FileProvider's
 * roots, ExactTime's NTP offset and the LocalBroadcastManager with the receivers of the test before. Registered in META-INF/services.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        EbookDatabaseHelper database = ReflectionHelpers.getStaticField(DatabaseFactory.class, "database");
        if (database != null) database.close();
        ReflectionHelpers.setStaticField(DatabaseFactory.class, "database", null);
        ReflectionHelpers.setStaticField(EbookReaderPrefs.class, "appContext", null);
        ReflectionHelpers.setStaticField(ExactTime.class, "lastSyncMillis", 0L);
        ReflectionHelpers.setStaticField(ExactTime.class, "ntpOffset", 0L);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }
}
