/*
 * Shows a preference menu whose entries forward clicks to the listener. Two flags from the
 * arguments decide what appears: a prepaginated book hides the font, text-color and background
 * entries, and the volume-button entry shows only when that feature is available, with a checked
 * state taken from the listener. composeSettings builds the bundle that setArguments reads.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.evderio.ebookreader.R;

public class PreferencesDialogFragment extends AbstractDialogFragment {

    /**
     * Argument keys shared by composeSettings and setArguments.
     */
    public static final String PREF_PREPAGINATED = "PREF_PREPAGINATED";
    public static final String PREF_VOL_BUTTONS_FEATURE_AVAILABLE = "PREF_VOL_BUTTONS_FEATURE_AVAILABLE";

    /**
     * Both default to false and are filled in setArguments, before setUpContent reads them.
     */
    private boolean mIsPrepaginated = false;
    private boolean mVolButtonsFeatureAvailable = false;

    @Override
    protected Bundle getDialogSettings(Bundle arguments) {
        Bundle settings = new Bundle();
        settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_preference_title);
        settings.putInt(DialogSettings.LAYOUT.name(), R.layout.dialog_preference_list_content);
        settings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.VISIBLE);
        settings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
        settings.putBoolean(DialogSettings.CANCELABLE.name(), false);
        return settings;
    }

    public static Bundle composeSettings(boolean isPrepaginated, boolean volButtonsFeatureAvailable) {
        Bundle result = new Bundle();
        result.putBoolean(PREF_PREPAGINATED, isPrepaginated);
        result.putBoolean(PREF_VOL_BUTTONS_FEATURE_AVAILABLE, volButtonsFeatureAvailable);
        return result;
    }

    @Override
    public void setArguments(Bundle args) {
        // The flags are copied out as the arguments arrive; a null bundle throws a
        // NullPointerException here before reaching super, and a missing key reads as false.
        mIsPrepaginated = args.getBoolean(PREF_PREPAGINATED);
        mVolButtonsFeatureAvailable = args.getBoolean(PREF_VOL_BUTTONS_FEATURE_AVAILABLE);
        super.setArguments(args);
    }

    @Override
    protected void setUpContent(final View view) {
        if (view != null) {

            View prefsFont = view.findViewById(R.id.dialog_preferences_font);
            View prefsTextColor = view.findViewById(R.id.dialog_preferences_text_color);
            View prefsBackgroundColor = view.findViewById(R.id.dialog_preferences_background_color);

            // When prepaginated, the three entries are hidden and get no click listener.
            if (mIsPrepaginated) {

                prefsFont.setVisibility(View.GONE);
                prefsTextColor.setVisibility(View.GONE);
                prefsBackgroundColor.setVisibility(View.GONE);

            } else {

                prefsFont.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getListener().onPreferencesFontClick();
                    }
                });

                prefsTextColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getListener().onPreferencesTextColorClick();
                    }
                });

                prefsBackgroundColor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getListener().onPreferencesBackgroundClick();
                    }
                });

            }

            CheckedTextView btn = (CheckedTextView) view.findViewById(R.id.dialog_preferences_volume_buttons);
            if (mVolButtonsFeatureAvailable) {

                // Starts unchecked when there is no listener, otherwise mirrors the listener's
                // current setting.
                btn.setChecked(getListener() != null ? getListener().isPreferencesVolumeButtonsEnabled() : false);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckedTextView item = (CheckedTextView) v;
                        // Toggles before reporting so the listener receives the new state: a
                        // checked item becomes unchecked and false is passed.
                        item.toggle();
                        getListener().onPreferencesVolumeButtonsClick(item.isChecked());
                    }
                });

            } else {
                // Without the feature the entry is hidden and gets no listener.
                btn.setVisibility(View.GONE);
            }
        }
    }

}
