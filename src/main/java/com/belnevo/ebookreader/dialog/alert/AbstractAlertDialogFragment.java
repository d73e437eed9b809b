/*
 * Base class for simple alert dialogs built from one shared layout. A subclass describes its
 * dialog as a Bundle of DialogSettings keys, and this base wires the views and applies that
 * Bundle. Subclasses override getDialogSettings, call super to get the base window flags, and then
 * add or replace keys. setUpContent binds the caption, text, two buttons and checkbox, rebuilds
 * the settings from the fragment arguments, and applies each key that is present. Clicks go to
 * hooks that subclasses can override; by default both buttons dismiss the dialog and the checkbox
 * hook does nothing.
 */
package com.belnevo.ebookreader.dialog.alert;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.belnevo.ebookreader.dialog.AbstractDialogFragment;
import com.belnevo.ebookreader.dialog.DialogSettings;

public abstract class AbstractAlertDialogFragment extends AbstractDialogFragment {

    /**
     * These views are bound in setUpContent and stay null until it runs with a non-null view.
     */
    private TextView mCaption;
    private TextView mText;
    private Button mBtnPositive;
    private Button mBtnNegative;
    private CheckBox mCheckBox;

    /**
     * Builds a fresh Bundle on each call, so callers may change it freely. Because a later put on
     * the same key replaces the earlier value, a subclass that puts CANCELABLE true after calling
     * super overrides the false set here.
     */
    @Override
    protected Bundle getDialogSettings(final Bundle data) {
        final Bundle settings = new Bundle();
        settings.putBoolean(DialogSettings.WITHOUT_PARENT_VIEW.name(), true);
        settings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
        settings.putBoolean(DialogSettings.CANCELABLE.name(), false);
        settings.putInt(DialogSettings.LAYOUT.name(), R.layout.alert_dialog);
        return settings;
    }

    @Override
    protected void setUpContent(final View view) {
        if (view != null) {
            mCaption = (TextView) view.findViewById(R.id.textViewAlertTitle);
            mText = (TextView) view.findViewById(R.id.textView);
            mBtnPositive = (Button) view.findViewById(R.id.btn_positive);
            mBtnPositive.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onPositiveClick();
                }
            });
            mBtnNegative = (Button) view.findViewById(R.id.btn_negative);
            mBtnNegative.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onNegativeClick();
                }
            });

            mCheckBox = (CheckBox) view.findViewById(R.id.aler_dialog_checkbox);
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCheckBoxStateChanged();
                }
            });

            // A missing arguments Bundle is replaced by an empty one so subclass overrides can
            // read from data without a null check; their lookups then fall back to their default
            // values.
            Bundle arguments = getArguments();
            if (arguments == null) {
                arguments = new Bundle();
            }
            Bundle settings = getDialogSettings(arguments);
            // Each key is applied only when present, so omitted keys leave the layout's own text
            // and visibility in place. TITLE, TEXT and the button text keys hold string resource
            // ids that are resolved here, while the visibility keys hold View constants such as
            // View.GONE.
            if (settings != null) {
                final Resources res = getResources();
                if (settings.containsKey(DialogSettings.TITLE.name())) {
                    mCaption.setText(res.getString(settings.getInt(DialogSettings.TITLE.name())));
                }
                if (settings.containsKey(DialogSettings.TEXT.name())) {
                    mText.setText(res.getString(settings.getInt(DialogSettings.TEXT.name())));
                }
                if (settings.containsKey(DialogSettings.BUTTON_POS_VISIBILITY.name())) {
                    mBtnPositive.setVisibility(settings.getInt(DialogSettings.BUTTON_POS_VISIBILITY.name()));
                }
                if (settings.containsKey(DialogSettings.BUTTON_NEG_VISIBILITY.name())) {
                    mBtnNegative.setVisibility(settings.getInt(DialogSettings.BUTTON_NEG_VISIBILITY.name()));
                }
                if (settings.containsKey(DialogSettings.BUTTON_POS_TEXT.name())) {
                    mBtnPositive.setText(res.getString(settings.getInt(DialogSettings.BUTTON_POS_TEXT.name())));
                }
                if (settings.containsKey(DialogSettings.BUTTON_NEG_TEXT.name())) {
                    mBtnNegative.setText(res.getString(settings.getInt(DialogSettings.BUTTON_NEG_TEXT.name())));
                }
                if (settings.containsKey(DialogSettings.CHECK_BOX_VISIBILITY.name())) {
                    mCheckBox.setVisibility(settings.getInt(DialogSettings.CHECK_BOX_VISIBILITY.name()));
                }
            }
        }
    }

    /**
     * Default hook that only closes the dialog; the overrides in this package act first and then
     * dismiss.
     */
    protected void onPositiveClick() {
        dismiss();
    }

    protected void onNegativeClick() {
        dismiss();
    }

    protected void onCheckBoxStateChanged() {
    }
}
