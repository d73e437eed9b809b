/*
 * Builds the reader settings panel and ties each control to a stored setting. onCreateView
 * inflates the layout. Init methods then read current values from the settings listener or the
 * plugin, fill the views, and attach handlers that write changes back. Font size, padding and line
 * spacing use min/max/step ranges from the plugin, and each row is hidden when its range is null.
 * The plugin's book-change callback re-runs padding and line-spacing setup. A handler delays
 * brightness announcements, and pending posts are dropped on pause and destroy.
 * setSettingsListener must be called before the view is created.
 */
package com.evderio.ebookreader.readers.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.constants.DayNightMode;
import com.evderio.ebookreader.readers.listeners.ReaderSettingsInnerListener;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.utils.UtilsAccessibility;
import com.evderio.ebookreader.utils.UtilsView;

public class SettingsTitleFragment extends SettingsBaseFragment {
    /**
     * Created with no argument, so it binds to the looper of the thread that constructs the
     * fragment; it carries only the delayed brightness announcement.
     */
    private Handler handler = new Handler();
    /**
     * Holds the last posted announcement so the next progress change can cancel it before posting
     * its own.
     */
    private Runnable progressRunnable;
    private View rootView;
    private View footer;
    private SeekBar brightnessSeekBar;
    private CheckedTextView autoBrightnessCheck;
    /**
     * Value labels for the step rows; each stays null when its container is hidden at setup and is
     * written only from listeners bound in the visible branch.
     */
    private TextView fontSizeValue;
    private TextView paddingValue;
    private TextView lineSpacingValue;

    private View fontSizeContainer;
    private View paddingContainer;
    private View lineSpacingContainer;
    /**
     * Supplies and stores reader-wide settings such as brightness, day/night, volume buttons,
     * tap-zone guide and EPUB scroll; every init method reads it, so it must be set before
     * onCreateView.
     */
    private ReaderSettingsInnerListener settingsListener;

    private void setupLineSpacingAccessibility() {
        // Renames the container's click and long-click actions to "increase" and "decrease" for
        // accessibility services; each default action is removed first so the node lists one entry
        // per action id.
        lineSpacingContainer.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK,
                        "increase"));
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK,
                        "decrease"));
            }
        });
        // A tap on the container is forwarded to the increase button and a long press to the
        // decrease button, so both go through the same min/max check; without accessibility touch
        // the tap does nothing.
        lineSpacingContainer.setOnClickListener(view -> {
            accessibilityIncreaseLineSpacing(view);
        });
        lineSpacingContainer.setOnLongClickListener(view -> {
            // Returns false when accessibility touch is off, leaving the long press unconsumed.
            return accessibilityDecreaseLineSpacing(view);
        });
    }

    private void setupPaddingAccessibility() {
        // Same action labels and listener pairing as the line spacing row, bound to the padding
        // buttons.
        paddingContainer.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK,
                        "increase"));
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK,
                        "decrease"));
            }
        });
        paddingContainer.setOnClickListener(view -> {
            accessibilityIncreasePadding(view);
        });
        paddingContainer.setOnLongClickListener(view -> {
            return accessibilityDecreasePadding(view);
        });
    }

    // With an accessibility service on, each step container acts as a stepper:
    // click increases the value, long click decreases it.
    private void setupAccessibility() {
        setupFontSizeAccessibility();
        setupPaddingAccessibility();
        setupLineSpacingAccessibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Order matters: rootView must exist before any init method looks up views, and the step
        // containers must be found by their init methods before setupAccessibility attaches
        // delegates to them at the end.
        rootView = inflater.inflate(R.layout.layout_settings, container, false);
        footer = rootView.findViewById(R.id.footer);
        // When the book changes, only padding and line spacing are rebuilt; font size keeps the
        // listeners bound here.
        getPlugin().setBookChangedListener(this::refreshStepControls);
        initBrightnessControls();
        initFontSizeControls();
        initPaddingControls();
        initLineSpacingControls();
        initNightModeControls();
        initVolumeButtonsControls();
        initTapZonesControls();
        initEpubScrollControls();
        showSettingsMessage(R.string.title_settings);
        // The plugin listener inflates its reader-specific controls into their own container
        // inside this layout.
        getPluginListener().createSettingsView(inflater, rootView.findViewById(R.id.settings_reader_specific));
        setupAccessibility();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any pending brightness announcement so it never runs after the fragment is gone;
        // null removes every callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also done at pause, so an announcement queued just before leaving the screen is
        // discarded rather than delivered later.
        handler.removeCallbacksAndMessages(null);
    }

    public void setSettingsListener(ReaderSettingsInnerListener listener) {
        this.settingsListener = listener;
    }

    private void initBrightnessControls() {
        // Every brightness listener below captures this one object and changes it in place before
        // each setBrightness call, so the seek bar and checkbox share one state.
        final ReaderSettingsInnerListener.BrightnessProperties properties = settingsListener.getBrightness();
        brightnessSeekBar = rootView.findViewById(R.id.settings_brightness);
        brightnessSeekBar.setOnClickListener(this::focusBrightnessSeekBar);
        // Progress runs from 0 to 100 and maps to brightness as progress / 100, so 35 becomes
        // 0.35f.
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.setOnSeekBarChangeListener(new SimpleOnSeekBarChangeListener() {
            private void showProgressText(int progress) {
                ViewCompat.setStateDescription(brightnessSeekBar, progress + getString(R.string.percent));
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic setProgress calls, such as the initial one below, arrive with
                // fromUser false and are ignored so they do not write back to settings.
                if (!fromUser) {
                    return;
                }
                properties.brightness = progress / 100f;
                settingsListener.setBrightness(properties);
                // Only the last value within the delay gets announced
                handler.removeCallbacks(progressRunnable);
                progressRunnable = () -> showProgressText(progress);
                // Example: dragging through 40, 45 and 50 within half a second cancels the first
                // two posts. Only 50 followed by the percent string becomes the state description,
                // 500 ms after the last change.
                handler.postDelayed(progressRunnable, 500);
            }
        });
        // The enabled state is applied before the initial progress. The cast truncates, so a
        // stored 0.357 shows as 35.
        setAutoBrightnessEnabled(properties.automatic);
        brightnessSeekBar.setProgress((int) (100 * properties.brightness));
        UtilsView.setProgressTint(brightnessSeekBar, ContextCompat.getColor(requireContext(), R.color.progressbar_primary));
        autoBrightnessCheck = rootView.findViewById(R.id.settings_brightness_auto);
        autoBrightnessCheck.setOnClickListener(view -> toggleAutoBrightness(properties, view));
        autoBrightnessCheck.setChecked(properties.automatic);
        LinearLayout brightnessContainer = rootView.findViewById(R.id.settings_brightness_container);
        brightnessContainer.setOnClickListener(view -> onBrightnessContainerClick(properties, view));
        // Runs only after autoBrightnessCheck is found, since it writes that view's content
        // description.
        updateBrightnessDescriptions(properties);
    }

    private void initEpubScrollControls() {
        final CheckBox epubScroll = rootView.findViewById(R.id.settings_epub_scroll);
        rootView.findViewById(R.id.settings_epub_scroll_container).setOnClickListener(view -> toggleEpubScroll(epubScroll, view));
        // Checked means EPUB scrolling is disabled, matching the listener's getter.
        epubScroll.setChecked(settingsListener.isEpubScrollDisabled());
    }

    private void initFontSizeControls() {
        final ReaderPlugin.StepProperties fontSizeProperties = getPlugin().getFontSizeSteps();
        fontSizeContainer = rootView.findViewById(R.id.settings_font_size_container);
        // A null range means the plugin offers no font size control, and the whole row is hidden.
        if (fontSizeProperties == null) {
            fontSizeContainer.setVisibility(View.GONE);
        } else {
            fontSizeValue = rootView.findViewById(R.id.settings_font_size_value);
            fontSizeValue.setText(String.valueOf(getPluginListener().getFontSize()));
            // The displayed number comes from the plugin listener, while min, max and step come
            // from the properties captured here.
            rootView.findViewById(R.id.settings_font_size_dec).setOnClickListener(view -> decreaseFontSize(fontSizeProperties, view));
            rootView.findViewById(R.id.settings_font_size_inc).setOnClickListener(view -> increaseFontSize(fontSizeProperties, view));
        }
    }

    private void initLineSpacingControls() {
        final ReaderPlugin.StepProperties lineSpacingProperties = getPlugin().getLineSpacingSteps();
        lineSpacingContainer = rootView.findViewById(R.id.settings_line_spacing_container);
        // Line spacing is hidden when the plugin gives no range or the book is fixed-layout.
        if (lineSpacingProperties == null || getPlugin().isFixedLayout()) {
            lineSpacingContainer.setVisibility(View.GONE);
        } else {
            lineSpacingValue = rootView.findViewById(R.id.settings_line_spacing_value);
            // Shown as a percentage, so a value of 120 reads "120%".
            lineSpacingValue.setText(String.format("%d%%", getPluginListener().getLineSpacing()));
            rootView.findViewById(R.id.settings_line_spacing_dec).setOnClickListener(view -> decreaseLineSpacing(lineSpacingProperties, view));
            rootView.findViewById(R.id.settings_line_spacing_inc).setOnClickListener(view -> increaseLineSpacing(lineSpacingProperties, view));
        }
    }

    private void initNightModeControls() {
        final CheckBox nightMode = rootView.findViewById(R.id.settings_night_mode);
        final View container = rootView.findViewById(R.id.settings_night_mode_container);
        container.setOnClickListener(view -> toggleNightMode(nightMode, container, view));
        // Checked exactly when the stored mode is NIGHT; any other mode shows unchecked.
        nightMode.setChecked(settingsListener.getDayNightMode() == DayNightMode.NIGHT);
        // The container, not the checkbox, carries the enabled or disabled state text for
        // accessibility.
        ViewCompat.setStateDescription(container, nightMode.isChecked() ? getString(R.string.accessibility_enabled)
                : getString(R.string.accessibility_disabled));
    }

    private void initPaddingControls() {
        final ReaderPlugin.StepProperties paddingProperties = getPlugin().getPaddingSteps();
        paddingContainer = rootView.findViewById(R.id.settings_padding_container);
        // Padding is hidden under the same conditions as line spacing: no range, or a fixed-layout
        // book.
        if (paddingProperties == null || getPlugin().isFixedLayout()) {
            paddingContainer.setVisibility(View.GONE);
        } else {
            paddingValue = rootView.findViewById(R.id.settings_padding_value);
            paddingValue.setText(String.valueOf(getPluginListener().getPadding()));
            rootView.findViewById(R.id.settings_padding_dec).setOnClickListener(view -> decreasePadding(paddingProperties, view));
            rootView.findViewById(R.id.settings_padding_inc).setOnClickListener(view -> increasePadding(paddingProperties, view));
        }
    }

    private void initTapZonesControls() {
        final CheckBox tapZones = rootView.findViewById(R.id.settings_tap_zones);
        final View container = rootView.findViewById(R.id.settings_tap_zones_container);
        container.setOnClickListener(view -> toggleTapZones(tapZones, container, view));
        // Checked means the tap-zone guide is shown every time a book is opened.
        tapZones.setChecked(settingsListener.isGuideShownOnEveryOpening());
        ViewCompat.setStateDescription(container, tapZones.isChecked() ? getString(R.string.accessibility_enabled)
                : getString(R.string.accessibility_disabled));
    }

    private void initVolumeButtonsControls() {
        final CheckBox volumeButtons = rootView.findViewById(R.id.settings_volume_buttons);
        final View container = rootView.findViewById(R.id.settings_volume_buttons_container);
        // The row is hidden when the plugin reports paged mode and shown otherwise.
        container.setVisibility(getPlugin().isPagedMode() ? View.GONE : View.VISIBLE);
        container.setOnClickListener(view -> toggleVolumeButtons(volumeButtons, container, view));
        volumeButtons.setChecked(settingsListener.isVolumeButtonsMode());
        ViewCompat.setStateDescription(container, volumeButtons.isChecked() ? getString(R.string.accessibility_enabled)
                : getString(R.string.accessibility_disabled));
    }

    private void focusBrightnessSeekBar(View view) {
        // While auto brightness is on, the seek bar is not focusable, so this request does not
        // move focus to it.
        brightnessSeekBar.requestFocusFromTouch();
    }

    private void toggleAutoBrightness(ReaderSettingsInnerListener.BrightnessProperties properties, View view) {
        // The new state is derived from the checkbox, and properties.automatic is then kept in
        // step with it before being sent.
        boolean automatic = !autoBrightnessCheck.isChecked();
        autoBrightnessCheck.setChecked(automatic);
        properties.automatic = automatic;
        settingsListener.setBrightness(properties);
        // Disables the seek bar while automatic, then refreshes the spoken descriptions to match.
        setAutoBrightnessEnabled(properties.automatic);
        updateBrightnessDescriptions(properties);
    }

    private void onBrightnessContainerClick(ReaderSettingsInnerListener.BrightnessProperties properties, View view) {
        // Routes the container tap through the checkbox's own listener, so tapping either view
        // toggles auto brightness the same way.
        autoBrightnessCheck.callOnClick();
        updateBrightnessDescriptions(properties);
    }

    private void toggleEpubScroll(CheckBox epubScroll, View view) {
        // The click listener sits on the container, so the checkbox is flipped by hand and its new
        // state is sent to the settings listener.
        final boolean set = !epubScroll.isChecked();
        epubScroll.setChecked(set);
        settingsListener.setEpubScrollDisabled(set);
    }

    private void decreaseFontSize(ReaderPlugin.StepProperties fontSizeProperties, View view) {
        // The current size is read from the plugin listener, not the label, and a step is applied
        // only if the result stays in range. With min 12, step 2 and size 13, the result 11 is
        // below min, so the size stays 13 even though it is above the minimum.
        final int newFontSize = getPluginListener().getFontSize() - fontSizeProperties.step;
        if (newFontSize >= fontSizeProperties.min) {
            setFontSize(newFontSize);
        }
    }

    private void increaseFontSize(ReaderPlugin.StepProperties fontSizeProperties, View view) {
        // Mirror check at the top: with max 30, step 2 and size 29, the result 31 exceeds max and
        // nothing changes.
        final int newFontSize = getPluginListener().getFontSize() + fontSizeProperties.step;
        if (newFontSize <= fontSizeProperties.max) {
            setFontSize(newFontSize);
        }
    }

    /**
     * Same stepping rule as font size, using the values from getLineSpacingSteps.
     */
    private void decreaseLineSpacing(ReaderPlugin.StepProperties lineSpacingProperties, View view) {
        final int newLineSpacing = getPluginListener().getLineSpacing() - lineSpacingProperties.step;
        if (newLineSpacing >= lineSpacingProperties.min) {
            setLineSpacing(newLineSpacing);
        }
    }

    private void increaseLineSpacing(ReaderPlugin.StepProperties lineSpacingProperties, View view) {
        final int newLineSpacing = getPluginListener().getLineSpacing() + lineSpacingProperties.step;
        if (newLineSpacing <= lineSpacingProperties.max) {
            setLineSpacing(newLineSpacing);
        }
    }

    private void toggleNightMode(CheckBox nightMode, View container, View view) {
        final boolean isNight = !nightMode.isChecked();
        // The mode goes to the settings listener, which stores it, and to the plugin listener,
        // which applies it to the open book.
        final DayNightMode dayNightMode = isNight ? DayNightMode.NIGHT : DayNightMode.DAY;
        nightMode.setChecked(isNight);
        settingsListener.setDayNightMode(dayNightMode);
        getPluginListener().onDayNightModeChanged(dayNightMode);
        ViewCompat.setStateDescription(container, nightMode.isChecked() ? getString(R.string.accessibility_enabled)
                : getString(R.string.accessibility_disabled));
    }

    /**
     * Same stepping rule as font size, using the values from getPaddingSteps.
     */
    private void decreasePadding(ReaderPlugin.StepProperties paddingProperties, View view) {
        final int newPadding = getPluginListener().getPadding() - paddingProperties.step;
        if (newPadding >= paddingProperties.min) {
            setPadding(newPadding);
        }
    }

    private void increasePadding(ReaderPlugin.StepProperties paddingProperties, View view) {
        final int newPadding = getPluginListener().getPadding() + paddingProperties.step;
        if (newPadding <= paddingProperties.max) {
            setPadding(newPadding);
        }
    }

    private void toggleTapZones(CheckBox tapZones, View container, View view) {
        // Same hand-flipped pattern as EPUB scroll, with the container's state description
        // refreshed afterwards.
        final boolean isTapZones = !tapZones.isChecked();
        tapZones.setChecked(isTapZones);
        settingsListener.setGuideShownOnEveryOpening(isTapZones);
        ViewCompat.setStateDescription(container, tapZones.isChecked() ? getString(R.string.accessibility_enabled)
                : getString(R.string.accessibility_disabled));
    }

    private void toggleVolumeButtons(CheckBox volumeButtons, View container, View view) {
        final boolean isVolumeButtons = !volumeButtons.isChecked();
        volumeButtons.setChecked(isVolumeButtons);
        settingsListener.setVolumeButtonsMode(isVolumeButtons);
        ViewCompat.setStateDescription(container, volumeButtons.isChecked() ? getString(R.string.accessibility_enabled)
                : getString(R.string.accessibility_disabled));
    }

    /**
     * Re-finds the views and rebinds the step listeners with freshly read properties. The containers
     * are made visible first, then hidden again by the init methods when needed.
     */
    private void refreshStepControls() {
        // The init methods only ever set GONE, never VISIBLE. Without this step, a row hidden for
        // a fixed-layout book would stay hidden for the next book.
        paddingContainer.setVisibility(View.VISIBLE);
        lineSpacingContainer.setVisibility(View.VISIBLE);
        // Views and value labels are reassigned, and the dec/inc buttons get new listeners holding
        // the new book's ranges.
        initPaddingControls();
        initLineSpacingControls();
    }

    private void accessibilityIncreaseFontSize(View view) {
        // Without accessibility touch enabled, a plain tap on the container does nothing; the
        // separate buttons handle ordinary input.
        if (!UtilsAccessibility.isAccessibilityTouchEnabled(requireContext())) {
            return;
        }
        // performClick runs the increase button's listener, so the max check and label update
        // happen there.
        rootView.findViewById(R.id.settings_font_size_inc).performClick();

    }

    private boolean accessibilityDecreaseFontSize(View view) {
        if (!UtilsAccessibility.isAccessibilityTouchEnabled(requireContext())) {
            return false;
        }
        // Returns true to consume the long press once the decrease button has been clicked.
        rootView.findViewById(R.id.settings_font_size_dec).performClick();
        return true;
    }

    private void accessibilityIncreaseLineSpacing(View view) {
        if (!UtilsAccessibility.isAccessibilityTouchEnabled(requireContext())) {
            return;
        }
        rootView.findViewById(R.id.settings_line_spacing_inc).performClick();
    }

    private boolean accessibilityDecreaseLineSpacing(View view) {
        if (!UtilsAccessibility.isAccessibilityTouchEnabled(requireContext())) {
            return false;
        }
        rootView.findViewById(R.id.settings_line_spacing_dec).performClick();
        return true;
    }

    private void accessibilityIncreasePadding(View view) {
        if (!UtilsAccessibility.isAccessibilityTouchEnabled(requireContext())) {
            return;
        }
        rootView.findViewById(R.id.settings_padding_inc).performClick();
    }

    private boolean accessibilityDecreasePadding(View view) {
        if (!UtilsAccessibility.isAccessibilityTouchEnabled(requireContext())) {
            return false;
        }
        rootView.findViewById(R.id.settings_padding_dec).performClick();
        return true;
    }

    private void setFontSize(int value) {
        // Updates the label before telling the plugin listener and does no range check itself;
        // callers check bounds first.
        fontSizeValue.setText(String.valueOf(value));
        getPluginListener().setFontSize(value);
    }

    private void setLineSpacing(int value) {
        // Uses the same percent format as initLineSpacingControls, so the label matches after a
        // change.
        lineSpacingValue.setText(String.format("%d%%", value));
        getPluginListener().setLineSpacing(value);
    }

    private void setPadding(int value) {
        paddingValue.setText(String.valueOf(value));
        getPluginListener().setPadding(value);
    }

    private void updateBrightnessDescriptions(ReaderSettingsInnerListener.BrightnessProperties properties) {
        String seekStateDescription = null;
        String seekContentDescription = null;
        String checkDescription = null;
        // Automatic: the seek bar's state text and the checkbox both say auto brightness is on,
        // and the seek bar gets no content description.
        if (properties.automatic) {
            seekStateDescription = getString(R.string.reader_settings_auto_brightness_description);
            checkDescription = getString(R.string.reader_settings_auto_brightness_description);
        } else {
            ViewCompat.setStateDescription(brightnessSeekBar, seekStateDescription);
            seekContentDescription = getString(R.string.brightness_content_description);
            checkDescription = getString(R.string.reader_settings_auto_brightness_disabled_description);
        }
        ViewCompat.setStateDescription(brightnessSeekBar, seekStateDescription);
        brightnessSeekBar.setContentDescription(seekContentDescription);
        autoBrightnessCheck.setContentDescription(checkDescription);
    }

    private void setAutoBrightnessEnabled(boolean automatic) {
        // TODO how it affected accessibility?
        brightnessSeekBar.setEnabled(!automatic);
        brightnessSeekBar.setFocusable(!automatic);
        brightnessSeekBar.setFocusableInTouchMode(!automatic);
    }

    private void setupFontSizeAccessibility() {
        // Gives the font size row the same increase/decrease action labels and forwarding as the
        // padding and line spacing rows.
        fontSizeContainer.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(@NonNull View host, @NonNull AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK,
                        "increase"));
                info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);
                info.addAction(new AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK,
                        "decrease"));
            }
        });
        fontSizeContainer.setOnClickListener(view -> {
            accessibilityIncreaseFontSize(view);
        });
        fontSizeContainer.setOnLongClickListener(view -> {
            return accessibilityDecreaseFontSize(view);
        });
    }

    /**
     * No-op adapter for SeekBar.OnSeekBarChangeListener, so the brightness listener needs to
     * override only onProgressChanged.
     */
    private static abstract class SimpleOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
