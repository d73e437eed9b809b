package com.evderio.ebookreader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Screens of the bookshelf tests: starting them on a device with memory to spare, reading and tapping them. */
public final class TestRun {

    private TestRun() {
    }

    /** The app started from the launcher (AppStart.toMain) to its main screen. */
    public static MainActivity main() {
        memory();
        return AppStart.toMain().get();
    }

    /** Starts the activity the intent names (AppStart.start) on a device with 1 GB of free memory. */
    public static <T extends Activity> T start(Intent intent) {
        return TestRun.<T>launch(intent).get();
    }

    /** The same, giving the activity's controller. */
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        memory();
        return AppStart.start(intent);
    }

    /** The PDF reader sizes the cover it renders by the free memory. */
    private static void memory() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = memory.totalMem = 1L << 30;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /**
     * Waits until GetBooksService, if it runs, has its loader idle: no work of this test's downloads
     * reaches the next test.
     */
    public static void settle() {
        AppStart.waitFor("the downloads to settle", () -> {
            GetBooksService service = AppStart.service(GetBooksService.class);
            if (service == null) {
                return true;
            }
            Object loader = ReflectionHelpers.getField(service, "booksLoader");
            ThreadPoolExecutor executor = ReflectionHelpers.getField(service, "downloadExecutor");
            return !((AtomicBoolean) ReflectionHelpers.getField(loader, "running")).get() && executor.getActiveCount() == 0;
        });
    }

    /** The texts of the visible text views under root, after laying it out at phone size. */
    public static List<String> texts(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the view that shows text: its nearest clickable parent, or its row in a list. */
    public static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            fail("no view shows " + text + " in " + texts(root));
        }
        tap(view);
    }

    /** Picks the item in the popup window (menu, list) that is open on top. */
    public static void clickInPopup(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = windows.size() - 1; i >= 0; i--) {
            View item = find(windows.get(i), text);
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
