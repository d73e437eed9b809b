/*
 * Single-button alert using the no-connection title and message resources. Pressing its button
 * only closes it, and it keeps the base CANCELABLE value of false.
 */
package com.belnevo.ebookreader.dialog.alert;

import android.os.Bundle;
import android.view.View;

import com.evderio.ebookreader.R;
import com.belnevo.ebookreader.dialog.DialogSettings;

public class NoConnectionDialogFragment extends AbstractAlertDialogFragment {

    @Override
    protected Bundle getDialogSettings(final Bundle data) {
        final Bundle settings = super.getDialogSettings(data);
        settings.putInt(DialogSettings.BUTTON_POS_VISIBILITY.name(), View.VISIBLE);
        settings.putInt(DialogSettings.BUTTON_NEG_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.CHECK_BOX_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_no_connection_title);
        settings.putInt(DialogSettings.TEXT.name(), R.string.dialog_no_connection_message);
        return settings;
    }

    /**
     * Does the same as the inherited hook: it dismisses the dialog and takes no other action.
     */
    @Override
    protected void onPositiveClick() {
        dismiss();
    }
}
