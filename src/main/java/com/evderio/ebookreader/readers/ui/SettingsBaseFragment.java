/*
 * Base for settings screens, holding a settings controller, a plugin listener and a plugin that
 * are supplied through setters rather than constructed here. Subclasses read them through the
 * getters, so the setters must be called before any code that uses them. When its view is created,
 * the fragment makes the root view take focus and reports that focus to accessibility services.
 * The menu hooks return no listener and no menu resource unless a subclass overrides them.
 */
package com.evderio.ebookreader.readers.ui;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.MenuRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evderio.ebookreader.readers.controllers.ReaderSettingsController;
import com.evderio.ebookreader.readers.listeners.ReaderSettingsPluginListener;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;

public abstract class SettingsBaseFragment extends Fragment {
    private ReaderSettingsController settingsController;
    private ReaderSettingsPluginListener pluginListener;
    private ReaderPlugin plugin;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The root must be focusable, including in touch mode, or the following requestFocus call
        // would not move focus onto it.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Sends a focus event so accessibility services are notified that focus has moved to this
        // screen.
        view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
    }

    protected ReaderSettingsController getSettingsController() {
        return settingsController;
    }

    public ReaderSettingsPluginListener getPluginListener() {
        return pluginListener;
    }

    public Toolbar.OnMenuItemClickListener getMenuItemClickListener() {
        return null;
    }

    /**
     * The default of 0 gives no menu resource; subclasses that want a toolbar menu override this
     * along with getMenuItemClickListener.
     */
    @MenuRes
    public int getMenuResId() {
        return 0;
    }

    protected ReaderPlugin getPlugin() {
        return plugin;
    }

    public void setPlugin(ReaderPlugin plugin) {
        this.plugin = plugin;
    }

    public void setSettingsController(ReaderSettingsController settingsController) {
        this.settingsController = settingsController;
    }

    public void setPluginListener(ReaderSettingsPluginListener pluginListener) {
        this.pluginListener = pluginListener;
    }

    /**
     * Shows the message as the controller's title; if setSettingsController has not been called,
     * this throws a NullPointerException.
     */
    protected void showSettingsMessage(@StringRes int messageResId) {
        settingsController.setTitle(messageResId);
    }
}
