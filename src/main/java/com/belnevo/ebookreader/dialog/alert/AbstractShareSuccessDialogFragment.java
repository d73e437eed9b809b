/*
 * Shared success alert for sharing that shows only the positive button. The subclass's isTweet
 * answer chooses which of two string resources becomes the message.
 */
package com.belnevo.ebookreader.dialog.alert;

import android.os.Bundle;
import android.view.View;

import com.evderio.ebookreader.R;
import com.belnevo.ebookreader.dialog.DialogSettings;

public abstract class AbstractShareSuccessDialogFragment extends AbstractAlertDialogFragment {

    @Override
    protected Bundle getDialogSettings(final Bundle data) {
        final Bundle settings = super.getDialogSettings(data);

        settings.putInt(DialogSettings.BUTTON_POS_VISIBILITY.name(), View.VISIBLE);
        settings.putInt(DialogSettings.BUTTON_NEG_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.CHECK_BOX_VISIBILITY.name(), View.GONE);

        settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_share_success_title);
        int text;
        if (isTweet()) {
            text = R.string.dialog_share_success_tweet;
        } else {
            text = R.string.dialog_share_success_message;
        }
        settings.putInt(DialogSettings.TEXT.name(), text);

        return settings;
    }

    /**
     * Read on every getDialogSettings call; true selects dialog_share_success_tweet and false
     * selects dialog_share_success_message.
     */
    protected abstract boolean isTweet();
}
