/*
 * Keeps a reference to the content view, places fragments into containers under a tag equal to
 * their class name, and can hold the window in sticky immersive mode. Fragment placement runs
 * through commitFragment. It reuses a fragment already tagged with the class name and merges new
 * arguments into it. Then it either replaces the container or, if that same fragment is already
 * shown there, rebuilds its view. enableImmersiveMode registers for system UI changes, and focus
 * gains are handled as well; both paths call applyImmersiveFlags again. The setContentView
 * overrides capture the content view that snackbars attach to.
 */
package com.evderio.ebookreader.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.dev.NotImplemented;
import com.evderio.ebookreader.utils.CheckDevice;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsUi;
import com.evderio.ebookreader.utils.actionmode.ActionModeManager;
import com.google.android.material.snackbar.Snackbar;
import com.trello.rxlifecycle.components.support.RxAppCompatActivity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import java8.util.Optional;

import rx.functions.Action0;

public abstract class BaseActivity extends RxAppCompatActivity {
    protected View decorView;
    /**
     * Set only by the setContentView overrides; until one of them runs it is null and snackbars
     * are not shown.
     */
    private View contentView = null;
    /**
     * Becomes true only through enableImmersiveMode and is never reset here, so once on, every
     * focus gain and system UI change reapplies the flags.
     */
    private boolean immersiveMode = false;

    private Executor executor = Executors.newCachedThreadPool();

    private static void runAction(Action0 action, View view) {
        action.call();
    }

    /**
     * The snackbar is indefinite: it stays until dismissed or its action is tapped, and the tap
     * runs the given action with no arguments.
     */
    private static void showSnackbar(String text, String actionName,
                                     Action0 changeSettingsAction, View contentView) {
        Snackbar.make(contentView, text, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionName, v -> runAction(changeSettingsAction, v))
                .show();
    }

    /**
     * Adds the entries of arguments into the fragment's existing argument bundle, overwriting
     * equal keys. Nothing happens when the fragment is null or has no argument bundle, or when
     * arguments is null or empty. So Bundle.EMPTY from replaceFragment leaves a reused fragment's
     * arguments as they were.
     */
    private void mergeArguments(Fragment fragment, Bundle arguments) {
        if (fragment == null || fragment.getArguments() == null || arguments == null || arguments.isEmpty()) {
            return;
        }
        fragment.getArguments().putAll(arguments);
    }

    /**
     * Refreshes decorView on each call and does nothing more unless immersive mode is on. On
     * devices that CheckDevice reports as lacking immersive support the flags become 0, while the
     * cutout handling below still applies.
     */
    private void applyImmersiveFlags() {
        decorView = getWindow().getDecorView();
        if (immersiveMode) {
            int uiFlags;
            if (!CheckDevice.isImmersiveUnsupported()) {
                uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                uiFlags = 0;
            }

            // Cutout handling needs API 28 (P) and the feature flag. The decor view is padded by
            // the cutout's safe insets, and the window is allowed into the short-edge cutout area,
            // so the window reaches the edges while content stays clear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && FeatureFlags.Controls.displayCutoutPadding) {
                ViewCompat.setOnApplyWindowInsetsListener(decorView, new OnApplyWindowInsetsListener() {
                    @NonNull
                    @Override
                    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                        DisplayCutout displayCutout = v.getRootWindowInsets().getDisplayCutout();
                        if (displayCutout != null) {
                            // keep the content out of the cutout area
                            v.setPadding(displayCutout.getSafeInsetLeft(),
                                    displayCutout.getSafeInsetTop(),
                                    displayCutout.getSafeInsetRight(),
                                    displayCutout.getSafeInsetBottom());
                        }
                        // Insets are returned unconsumed so child views still receive them.
                        return insets;
                    }
                });
                getWindow().getAttributes().layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            decorView.setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * The visibility value is ignored; any change just reapplies the full flag set.
     */
    private void onSystemUiVisibilityChanged(int visibility) {
        applyImmersiveFlags();
    }

    /**
     * Looks up by the class-name tag that commitFragment gives each fragment; returns null for a
     * null class or when no fragment with that tag is in the manager.
     */
    protected Fragment findFragment(Class<? extends Fragment> cls) {
        String tag = cls == null ? null : cls.getName();
        return cls != null ? getSupportFragmentManager().findFragmentByTag(tag) : null;
    }

    public Optional<ActionBar> getActionBarOptional() {
        return Optional.ofNullable(getSupportActionBar());
    }

    public Optional<View> getContentViewOptional() {
        return Optional.ofNullable(contentView);
    }
    protected Optional<View> optionalContentView() {
        return getContentViewOptional();
    }
    /**
     * Reports whether CookieManager can be obtained; any Throwable from getInstance yields false
     * instead of reaching the caller.
     */
    public boolean hasCookieSupport() {
        try {
            CookieManager.getInstance();
            return true;
        } catch (Throwable unused) {
            return false;
        }
    }

    /**
     * Uses BaseFragment's default action icon and no click listener; the toolbar is looked up
     * under android.R.id.content.
     */
    protected Toolbar createToolbar(@IdRes int toolbarId, @StringRes int resId) {
        return createToolbarWithListener(toolbarId, resId, BaseFragment.defaultActionIcon, null);
    }

    protected Toolbar createToolbarWithListener(@IdRes int toolbarId, @StringRes int resId, @DrawableRes int icon, View.OnClickListener clickListener) {
        return UtilsUi.setupToolbar(this, findViewById(android.R.id.content), toolbarId, resId, icon, clickListener);
    }

    /**
     * The system UI listener is registered before the flags are first applied, so any later
     * visibility change reapplies them.
     */
    protected void enableImmersiveMode() {
        this.immersiveMode = true;
        decorView = getWindow().getDecorView();

        decorView.setOnSystemUiVisibilityChangeListener(this::onSystemUiVisibilityChanged);

        applyImmersiveFlags();
    }

    protected void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Replaces with no extra arguments and adds the change to the back stack.
     */
    protected void replaceFragment(@IdRes int containerViewId, Class<? extends Fragment> fragmentClass) {
        commitFragment(containerViewId, fragmentClass, Bundle.EMPTY, true);
    }

    protected void replaceFragmentWithArgs(@IdRes int containerViewId, Class<? extends Fragment> fragmentClass, Bundle arguments) {
        commitFragment(containerViewId, fragmentClass, arguments, true);
    }

    protected void commitFragmentWithBackStack(@IdRes int containerViewId, Class<? extends Fragment> cls, boolean addToBackStack) {
        commitFragment(containerViewId, cls, Bundle.EMPTY, addToBackStack);
    }

    /**
     * Places the fragment for cls in containerViewId under the tag cls.getName(). A fragment
     * already carrying that tag is reused and gets the arguments merged in. Otherwise a new one is
     * built by the no-argument constructor, or a placeholder when cls is null; the tag is then
     * null too, so each such call makes a new placeholder. Instantiation failures are logged and
     * nothing is committed.
     */
    @SuppressLint({"CommitTransaction"})
    protected void commitFragment(@IdRes int containerViewId, Class<? extends Fragment> cls, Bundle arguments, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        String tag = cls == null ? null : cls.getName();
        Fragment fragment = cls != null ? manager.findFragmentByTag(tag) : null;
        if (fragment == null) {
            try {
                if (cls != null) {
                    fragment = cls.newInstance();
                } else {
                    fragment = NotImplemented.newPlaceholderFragment();
                }
            } catch (InstantiationException e) {
                SLogBase.rootLog.logError(e, "Cannot instantiate fragment");
                return;
            } catch (IllegalAccessException e) {
                SLogBase.rootLog.logError(e, "Cannot instantiate fragment");
                return;
            }
            // A fresh fragment takes a copy of the bundle as its arguments.
            fragment.setArguments(arguments == null ? null : new Bundle(arguments));
        } else {
            mergeArguments(fragment, arguments);
        }

        // If the container already shows this very fragment, a replace would change nothing
        // visible, so the else branch rebuilds its view instead.
        Fragment existingFragment = manager.findFragmentById(containerViewId);
        if (fragment != existingFragment) {
            // The outgoing fragment's action mode is finished first so it does not outlive the
            // fragment it belongs to.
            if (existingFragment instanceof BaseFragment) {
                ActionModeManager actionModeManager = ((BaseFragment) existingFragment).getActionModeManager();
                if (actionModeManager != null) {
                    actionModeManager.finishActionMode();
                }
            }
            FragmentTransaction replaceTransaction = manager.beginTransaction().replace(containerViewId, fragment, tag);
            if (addToBackStack) {
                replaceTransaction.addToBackStack(null);
            }
            // commit throws IllegalStateException once the activity has saved its state; the
            // exception is logged and the fragment change is dropped.
            try {
                replaceTransaction.commit();
            } catch (IllegalStateException exception) {
                SLogBase.rootLog.logException(exception);
            }
        } else {
            mergeArguments(fragment, arguments);
            // Two transactions: since androidx fragment 1.3 a detach and attach in one transaction
            // leave the view as it is.
            manager.beginTransaction().detach(fragment).commit();
            manager.beginTransaction().attach(fragment).commit();
        }
    }

    /**
     * Does nothing when no content view has been set yet.
     */
    public void showSnackbarOnContent(String text, String actionName, Action0 changeSettingsAction) {
        optionalContentView().ifPresent(t -> showSnackbar(text, actionName, changeSettingsAction, t));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Regaining focus, for example after a dialog closes, reapplies the immersive flags.
        if (immersiveMode && hasFocus) {
            applyImmersiveFlags();
        }
    }

    @Override
    public void setContentView(View view) {
        contentView = view;
        super.setContentView(view);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Inflates the layout itself, without a parent, so that the root view can be kept in
        // contentView for snackbars.
        contentView = LayoutInflater.from(this).inflate(layoutResID, null, false);
        super.setContentView(contentView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        contentView = view;
        super.setContentView(view, params);
    }

    /**
     * Keeps only the low 16 bits. It turns resource ids into request codes, because request codes
     * started from fragments must fit in 16 bits. Example: 0x7F0A0123 & 0xFFFF = 0x0123 = 291; -1
     * becomes 65535.
     */
    public static int toUnsignedShort(int signedShort) {
        // 2bytes
        return signedShort & 0xffff;
    }
}
