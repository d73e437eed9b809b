/*
 * UI helpers for activities and fragments: they show and hide the soft keyboard, set up a toolbar
 * as the support action bar, post work to the UI thread, toggle AppBarLayout scroll flags and turn
 * off the text selection menu. The keyboard methods all end in hideSoftInput or
 * focusAndShowKeyboard. setupToolbar resolves and tints its icon before passing it on to
 * setupToolbarWithDrawable.
 */
package com.evderio.ebookreader.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;

public final class UtilsUi {

    public static void setNoActionMode(EditText input) {
        // The shared callback refuses to create the action mode, so selecting text in this field
        // opens no copy/paste bar.
        input.setCustomSelectionActionModeCallback(noOpActionModeCallback);
    }

    public static void hideKeyboard(Activity activity) {
        // With nothing focused, v is null and hideSoftInput does nothing.
        View v = activity.getCurrentFocus();
        hideSoftInput(activity, v);
    }

    public static void hideKeyboard(Context context, @Nullable View v) {
        hideSoftInput(context, v);
    }

    public static void showKeyboard(Context context, View anyView) {
        focusAndShowKeyboard(context, anyView);
    }

    /**
     * Called when a fragment stops being active: the keyboard it may have opened is hidden. A null
     * activity is ignored.
     */
    public static void updateActivityUi(@Nullable Activity activity) {
        if (activity != null) {
            hideKeyboard(activity);
        }
    }

    public static void hideSoftInput(Context context, @Nullable View v) {
        if (v == null) {
            return;
        }
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of any view in the window is enough. A flags value of 0 hides the
        // keyboard however it was shown.
        im.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static Toolbar setupToolbar(
            AppCompatActivity activity,
            View view,
            @IdRes int toolbarRes,
            @StringRes int titleRes,
            @DrawableRes int icon,
            View.OnClickListener navigateListener) {

        // An icon of 0 means no icon, which leaves the toolbar's own navigation icon; any other id
        // is loaded and tinted with the theme accent.
        return setupToolbarWithDrawable(activity, view, toolbarRes, titleRes,
                icon == 0 ? null : UtilsTint.getTintedDrawable(icon, activity),
                navigateListener);
    }

    public static Toolbar setupToolbarWithDrawable(
            AppCompatActivity activity,
            View view,
            @IdRes int toolbarRes,
            @StringRes int titleRes,
            Drawable drawable,
            View.OnClickListener navigateListener) {

        // A null activity or a missing toolbar both give null without touching any action bar.
        if (activity == null) {
            return null;
        }

        Toolbar toolbar = view.findViewById(toolbarRes);
        if (toolbar != null) {
            // The toolbar must become the support action bar first, so that getSupportActionBar
            // returns the bar that wraps it.
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (navigateListener != null) {
                    toolbar.setNavigationOnClickListener(navigateListener);
                }
                if (drawable != null) {
                    toolbar.setNavigationIcon(drawable);
                }
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);

                // A title id of 0 keeps whatever title the bar already has.
                if (titleRes != 0) {
                    actionBar.setTitle(titleRes);
                }
            }
        }

        return toolbar;
    }

    public static void postDelayed(Handler handler, Runnable runnable) {
        // Every caller gets the same fixed 100 ms delay.
        handler.postDelayed(runnable, 100);
    }

    public static void runOnUiThread(Activity activity, Runnable runnable) {
        if (activity != null) {
            // A null activity, as for a detached fragment, drops the runnable without running it.
            activity.runOnUiThread(runnable);
        }
    }

    public static void runOnUiThread(Fragment fragment, Runnable runnable) {
        runOnUiThread(fragment.getActivity(), runnable);
    }

    public static void setScrollFlags(View view, boolean scrollable) {
        // The view must sit directly in an AppBarLayout, or the cast of its layout params fails;
        // false sets no flags and pins the view in place.
        AppBarLayout.LayoutParams p = (AppBarLayout.LayoutParams) view.getLayoutParams();
        int scrollFlags = scrollable ? (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS) : 0;
        p.setScrollFlags(scrollFlags);
    }

    public static void setBackground(View view, Drawable d) {
        view.setBackground(d);
    }

    public static void focusAndShowKeyboard(Context context, View anyView) {
        // Focus comes first so the input method has a focused view to attach to; SHOW_IMPLICIT
        // asks for the keyboard without forcing it.
        anyView.requestFocus();

        InputMethodManager mgr =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(anyView, InputMethodManager.SHOW_IMPLICIT);
    }

    private static ActionMode.Callback noOpActionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }
    };

    private UtilsUi() {
    }
}
