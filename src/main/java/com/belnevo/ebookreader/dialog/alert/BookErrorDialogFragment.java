/*
 * Error alert for a book whose two buttons send a broadcast through EpubBroadcastSender before
 * closing. The shouldAllowRedownload flag in the fragment arguments decides both whether the
 * positive button is visible and which message is shown.
 */
package com.belnevo.ebookreader.dialog.alert;

import android.os.Bundle;
import android.view.View;

import biz.valnonix.epub3reader.action.EpubBroadcastSender;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.IntentKey;
import com.belnevo.ebookreader.dialog.DialogSettings;

public class BookErrorDialogFragment extends AbstractAlertDialogFragment {

    @Override
    protected Bundle getDialogSettings(Bundle data) {
        final Bundle settings = super.getDialogSettings(data);

        // A missing flag reads as false, which gives a visible positive button and
        // dialog_bookerror_message; true hides that button and shows
        // dialog_bookerror_message_imported.
        boolean isImported = data.getBoolean(IntentKey.shouldAllowRedownload.name(), false);
        if (isImported) {
            settings.putInt(DialogSettings.BUTTON_POS_VISIBILITY.name(), View.GONE);
        } else {
            settings.putInt(DialogSettings.BUTTON_POS_VISIBILITY.name(), View.VISIBLE);
        }
        settings.putInt(DialogSettings.BUTTON_NEG_VISIBILITY.name(), View.VISIBLE);
        settings.putInt(DialogSettings.CHECK_BOX_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_bookerror_title);
        if (isImported) {
            settings.putInt(DialogSettings.TEXT.name(), R.string.dialog_bookerror_message_imported);
        } else {
            settings.putInt(DialogSettings.TEXT.name(), R.string.dialog_bookerror_message);
        }
        settings.putInt(DialogSettings.BUTTON_POS_TEXT.name(), R.string.dialog_bookerror_pos_button);
        settings.putInt(DialogSettings.BUTTON_NEG_TEXT.name(), R.string.dialog_bookerror_neg_button);

        // Put after super so it replaces the false set by the base.
        settings.putBoolean(DialogSettings.CANCELABLE.name(), true);
        return settings;
    }

    /**
     * Broadcasts first, using the hosting activity as context, and only then closes the dialog.
     */
    @Override
    protected void onPositiveClick() {
        EpubBroadcastSender.redownloadBook(getActivity());
        dismiss();
    }

    @Override
    protected void onNegativeClick() {
        EpubBroadcastSender.close(getActivity());
        dismiss();
    }

}
