/*
 * Manages the settings sliding panel. Its toolbar menu and menu click handler follow whichever
 * settings fragment is showing in the container. A root title fragment is kept under the tag
 * "settings", and sub-fragments are pushed onto the back stack under "sub_fragment_settings". Each
 * fragment is bound before it is shown, which gives it this controller, the plugin and the
 * listeners and replaces the toolbar menu. On construction a sub-fragment already on the back
 * stack is popped and reopened without animation once the panel has been measured. The back arrow
 * pops one level or, when nothing is left to pop, hides the panel.
 */
package com.evderio.ebookreader.readers.controllers;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.listeners.ReaderSettingsInnerListener;
import com.evderio.ebookreader.readers.listeners.ReaderSettingsPluginListener;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.readers.ui.SettingsBaseFragment;
import com.evderio.ebookreader.readers.ui.SettingsTitleFragment;
import com.evderio.ebookreader.utils.ui.SlidingPanelView;

public class ReaderSettingsController {
    @Nullable
    private ReaderActivity activity;
    private final SlidingPanelView panel;
    private Toolbar toolbar;
    @Nullable
    private ReaderSettingsPluginListener pluginListener;
    private ReaderPlugin plugin;
    private ReaderSettingsInnerListener innerListener;

    public ReaderSettingsController(ReaderActivity activity, SlidingPanelView panel, ReaderPlugin plugin,
                                    ReaderSettingsInnerListener innerListener, ReaderSettingsPluginListener listener) {
        this.activity = activity;
        this.panel = panel;
        this.plugin = plugin;
        this.pluginListener = listener;
        this.innerListener = innerListener;
        toolbar = panel.findViewById(R.id.settings_toolbar);
        toolbar.setNavigationIcon(R.drawable.ab_ic_back);
        toolbar.setNavigationContentDescription(this.activity.getString(R.string.reader_settings_back_button_description));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        final FragmentManager manager = activity.getSupportFragmentManager();
        // Looked up before the back stack is popped below, so a sub-fragment restored by the
        // fragment manager can still be rebound and reopened.
        final SettingsBaseFragment subFragment = (SettingsBaseFragment) manager.findFragmentByTag("sub_fragment_settings");

        SettingsTitleFragment settings = (SettingsTitleFragment) manager.findFragmentByTag("settings");
        // Only added when the manager holds none; a restored instance is reused and just rebound.
        if (settings == null) {
            settings = new SettingsTitleFragment();
            manager.beginTransaction()
                    .replace(R.id.settings_container, settings, "settings")
                    .commit();
        }

        // The sub-fragment is bound last so its menu ends up on the toolbar; bindFragment skips a
        // null sub-fragment.
        bindFragment(settings);
        bindFragment(subFragment);

        // Short-circuits, so popBackStackImmediate runs only when there is an entry; true means a
        // sub-fragment was on screen and must be shown again.
        final boolean subFragmentShown = manager.getBackStackEntryCount() >= 1 && manager.popBackStackImmediate();
        // Reopening waits for the panel's measuring pass; onMeasured then removes the listener so
        // this runs once.
        panel.setMeasuringListener(() -> onMeasured(subFragmentShown, subFragment));
    }

    private void onNavigationClick(View v) {
        refresh();
    }

    private void onMeasured(boolean subFragmentShown, SettingsBaseFragment subFragment) {
        if (subFragmentShown && subFragment != null) {
            openSubFragmentWithAnimation(subFragment, activity, false);
        }

        // Cleared even when nothing was reopened, so later measuring passes do not repeat this.
        panel.setMeasuringListener(null);
    }

    /**
     * Each call clears and re-inflates the toolbar menu, so the fragment bound last owns the
     * toolbar; a menu id of 0 means the fragment has no menu.
     */
    private void bindFragment(SettingsBaseFragment fragment) {
        if (fragment == null)
            return;

        fragment.setSettingsController(this);
        fragment.setPlugin(plugin);
        fragment.setPluginListener(pluginListener);

        if (fragment instanceof SettingsTitleFragment) {
            ((SettingsTitleFragment) fragment).setSettingsListener(innerListener);
        }

        final Toolbar toolbar = this.toolbar;
        toolbar.getMenu().clear();
        int menuResId = fragment.getMenuResId();
        if (menuResId != 0) {
            toolbar.inflateMenu(menuResId);
        }
        toolbar.setOnMenuItemClickListener(fragment.getMenuItemClickListener());
    }

    public void destroy() {
        pluginListener.detachController();
        pluginListener = null;
        activity = null;
    }

    /**
     * Pops one back stack entry; if that succeeds, the fragment now in the container is rebound,
     * otherwise the toolbar is emptied. With nothing to pop, the panel is hidden instead.
     */
    public void refresh() {
        // Closes any open overflow popup first so it does not stay attached to a menu that is
        // about to change.
        toolbar.dismissPopupMenus();

        final FragmentManager manager = activity.getSupportFragmentManager();
        if (manager.popBackStackImmediate()) {
            Fragment settings = manager.findFragmentById(R.id.settings_container);
            if (settings != null && settings instanceof SettingsBaseFragment) {
                bindFragment((SettingsBaseFragment) settings);
            } else {
                toolbar.getMenu().clear();
                toolbar.setOnMenuItemClickListener(null);
            }
        } else {
            panel.hide();
        }
    }

    public void openSubFragment(final SettingsBaseFragment fragment, ReaderActivity activity) {
        openSubFragmentWithAnimation(fragment, activity, true);
    }

    /**
     * Binds before committing, so the toolbar switches at once rather than when the transaction
     * runs; every sub-fragment goes on the back stack so refresh can pop back to the title.
     */
    public void openSubFragmentWithAnimation(final SettingsBaseFragment fragment, ReaderActivity activity, boolean animate) {
        bindFragment(fragment);

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (animate)
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out);

        transaction.replace(R.id.settings_container, fragment, "sub_fragment_settings")
                .addToBackStack(null)
                .commit();
    }

    public void setDayNightMode(DayNightMode mode) {
        pluginListener.onDayNightModeChanged(mode);
    }

    public void setTitle(@StringRes int titleId) {
        toolbar.setTitle(titleId);
    }
}
