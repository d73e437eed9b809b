/*
 * Single-button alert showing the share-error title and message resources. No click hooks are
 * overridden, so the positive button simply dismisses through the base class.
 */
package com.belnevo.ebookreader.dialog.alert;

import android.os.Bundle;
import android.view.View;

import com.evderio.ebookreader.R;
import com.belnevo.ebookreader.dialog.DialogSettings;

public class ShareErrorDialogFragment extends AbstractAlertDialogFragment {

    @Override
    protected Bundle getDialogSettings(final Bundle data) {
        final Bundle settings = super.getDialogSettings(data);
        // Only the positive button is shown. Since BUTTON_POS_TEXT is not put, it keeps the text
        // it already has from the layout.
        settings.putInt(DialogSettings.BUTTON_POS_VISIBILITY.name(), View.VISIBLE);
        settings.putInt(DialogSettings.BUTTON_NEG_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.CHECK_BOX_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_share_error_title);
        settings.putInt(DialogSettings.TEXT.name(), R.string.dialog_share_error_message);
        return settings;
    }
}
