package com.evderio.ebookreader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.evderio.ebookreader.ui.MainActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test helper: starts the app as the launcher does and plays the platform's part, running the
 * services and activities the app starts. {@code toMain()} goes from the launcher's intent through
 * SplashActivity and LaunchService to the MainActivity it opens.
 */
public final class AppStart {

    /** Longest wait for work on the app's background threads. */
    public static final long TIMEOUT_MS = 20000;

    private static Application app;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private AppStart() {
    }

    /**
     * Creates the manifest's androidx startup provider, as the platform does when the process
     * starts (Robolectric creates a provider only when it is first asked for): ProcessLifecycleOwner
     * then follows the app's activities. Its state outlives the test (AppInitializer and
     * ProcessLifecycleOwner are singletons), so only a test of the whole process uses it.
     */
    public static void processStart() {
        Robolectric.setupContentProvider(InitializationProvider.class,
                RuntimeEnvironment.getApplication().getPackageName() + ".androidx-startup");
    }

    /** The MAIN/LAUNCHER intent the package manager names for the app. */
    public static Intent launcherIntent() {
        Application context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", intent);
        return intent;
    }

    /** Creates, starts and resumes the activity the intent names, then idles the main looper. */
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services the app asked to start, as the platform does: one instance each, then onStartCommand. */
    public static void runStartedServices() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            services.clear();
        }
        Intent intent;
        while ((intent = shadow.getNextStartedService()) != null) {
            Intent started = intent;
            ServiceController<? extends Service> controller = services.computeIfAbsent(serviceClass(started),
                    cls -> Robolectric.buildService(cls.asSubclass(Service.class), started).create());
            controller.withIntent(started).startCommand(0, services.size());
        }
    }

    /** The running instance of a service the app started, or null. */
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = app == RuntimeEnvironment.getApplication() ? services.get(cls) : null;
        return controller == null ? null : cls.cast(controller.get());
    }

    /** Lets the app run (main looper, started services, background threads) until done holds. */
    public static void waitFor(String what, BooleanSupplier done) {
        waitFor(what, true, done);
    }

    /** As waitFor; without runServices, the services the app starts are left waiting, to be looked at. */
    public static void waitFor(String what, boolean runServices, BooleanSupplier done) {
        // Real time: the app's own clock is Robolectric's, which this loop moves on.
        Instant end = Instant.now().plusMillis(TIMEOUT_MS);
        while (true) {
            if (runServices) {
                runStartedServices();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) {
                return;
            }
            if (Instant.now().isAfter(end)) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the app starts an activity of the given class; returns its intent. */
    public static Intent started(Class<? extends Activity> cls) {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadow.getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return started[0];
    }

    /**
     * Waits until the app starts an activity of the given class and starts it; the activity that
     * started it is destroyed if it finished.
     */
    public static <T extends Activity> ActivityController<T> next(Class<T> cls, ActivityController<?> from) {
        Intent intent = started(cls);
        if (from != null && from.get().isFinishing()) {
            from.pause().stop().destroy();
        }
        return start(intent);
    }

    /** From the launcher's intent to MainActivity. */
    public static ActivityController<MainActivity> toMain() {
        return toMain(launcherIntent());
    }

    /** From the intent (to SplashActivity) to MainActivity. */
    public static ActivityController<MainActivity> toMain(Intent intent) {
        return next(MainActivity.class, start(intent));
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
