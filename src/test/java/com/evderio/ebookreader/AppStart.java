package com.evderio.ebookreader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.startup.InitializationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.ui.MainActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: starts the app as the launcher does and plays the platform's and the user's part,
 * running the services and activities the app starts, reading and tapping its screens.
 * {@code toMain()} goes from the launcher's intent through SplashActivity and LaunchService to the
 * MainActivity it opens.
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

    /**
     * Creates, starts and resumes the activity the intent names, then idles the main looper. The
     * device has 1 GB of free memory (the PDF code sizes the pictures it renders by it).
     */
    public static <T extends Activity> ActivityController<T> start(Intent intent) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = memory.totalMem = 1L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ActivityController<T> controller = Robolectric.buildActivity((Class<T>) classOf(intent), intent).setup();
        idle();
        return controller;
    }

    /** Runs what the main looper holds now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
            ServiceController<? extends Service> controller = services.computeIfAbsent(classOf(started),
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

    /**
     * Waits until GetBooksService, if it runs, has its loader idle over three rounds in a row: no
     * work of this test's imports and downloads reaches the next test. One idle look is not enough,
     * as a service that this waiting starts schedules its downloads on a background thread first.
     */
    public static void settle() {
        int[] idleRounds = {0};
        waitFor("the downloads to settle", () -> {
            GetBooksService service = service(GetBooksService.class);
            boolean idle = service == null;
            if (!idle) {
                Object loader = ReflectionHelpers.getField(service, "booksLoader");
                ThreadPoolExecutor executor = ReflectionHelpers.getField(service, "downloadExecutor");
                idle = !((AtomicBoolean) ReflectionHelpers.getField(loader, "running")).get() && executor.getActiveCount() == 0;
            }
            idleRounds[0] = idle ? idleRounds[0] + 1 : 0;
            return idleRounds[0] >= 3;
        });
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

    /** The activity's fragment of the class, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        return null;
    }

    /** The texts of the visible text views under root, after laying it out at phone size. */
    public static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        find(root, null, texts);
        return texts;
    }

    /** The texts of the dialog shown last, laid out as texts() does (none while no dialog was shown). */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? List.of() : texts(dialog.getWindow().getDecorView());
    }

    /** Presses the positive button of the MaterialDialog shown last. */
    public static void positive() {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Writes the text into the custom view of the MaterialDialog shown last and presses its positive button. */
    public static void answer(String text) {
        ((TextView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView()).setText(text);
        positive();
    }

    /** Clicks the view that shows text: its nearest clickable parent, or its row in a list. */
    public static void click(View root, String text) {
        View view = find(root, text, null);
        if (view == null) {
            fail("no view shows " + text + " in " + texts(root));
        }
        tap(view);
    }

    /** Picks the item in the popup window (menu, list) that is open on top. */
    public static void clickInPopup(String text) {
        idle();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = windows.size() - 1; i >= 0; i--) {
            View item = find(windows.get(i), text, null);
            if (item != null) {
                tap(item);
                return;
            }
        }
        fail("no popup shows " + text);
    }

    private static void tap(View view) {
        while (!view.isClickable() && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        idle();
    }

    /** The first visible text view under view that shows text; the texts of all of them go to texts. */
    private static View find(View view, String text, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (texts != null) {
                texts.add(shown);
            } else if (shown.equals(text)) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, texts);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
