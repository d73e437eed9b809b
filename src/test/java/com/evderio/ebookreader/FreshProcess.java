package com.evderio.ebookreader;

import androidx.core.content.FileProvider;

import com.evderio.ebookreader.db.EbookDatabaseHelper;
import com.evderio.ebookreader.utils.time.ExactTime;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Each test starts the app as a new process, but Robolectric keeps the static fields of the app's
 * classes from one test to the next. Before each test's application and providers are created, this
 * clears the process-wide state that would still point at the previous test: DatabaseFactory's
 * database helper (its file and launch actions), the context of EbookReaderPrefs, FileProvider's
 * roots and ExactTime's NTP offset. Registered in META-INF/services.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

    @Override
    public void onSetupApplicationState() {
        EbookDatabaseHelper database = (EbookDatabaseHelper) replace(DatabaseFactory.class, "database", null);
        if (database != null) database.close();
        replace(EbookReaderPrefs.class, "appContext", null);
        replace(ExactTime.class, "lastSyncMillis", 0L);
        replace(ExactTime.class, "ntpOffset", 0L);
        ((Map<?, ?>) field(FileProvider.class, "sCache", null)).clear();
    }

    /** Sets a static field and returns its former value. */
    private static Object replace(Class<?> cls, String name, Object value) {
        return field(cls, name, field -> field.set(null, value));
    }

    private interface Change {
        void apply(Field field) throws IllegalAccessException;
    }

    private static Object field(Class<?> cls, String name, Change change) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            Object value = field.get(null);
            if (change != null) change.apply(field);
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
