/*
 * Offers sharing targets through a layout chosen at runtime by SharingUtils. Each of the four
 * image buttons calls its own listener method and then closes the dialog.
 */
package com.belnevo.ebookreader.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.social.SharingUtils;

public class SocialSharingDialogFragment extends AbstractDialogFragment {

    @Override
    protected Bundle getDialogSettings(Bundle arguments) {
        Bundle settings = new Bundle();
        settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_social_sharing_title);
        // The layout id comes from SharingUtils, so whichever layout it returns must contain all
        // four button ids; setUpContent calls setOnClickListener on each lookup result.
        final int layout = SharingUtils.getSharingDialogLayout();
        settings.putInt(DialogSettings.LAYOUT.name(), layout);
        settings.putInt(DialogSettings.HEADER_VISIBILITY.name(), View.VISIBLE);
        settings.putBoolean(DialogSettings.DIM_BEHIND.name(), false);
        settings.putBoolean(DialogSettings.CANCELABLE.name(), false);
        return settings;
    }

    @Override
    protected void setUpContent(View view) {
        if (view != null) {

            final ImageView twitterButton = (ImageView) view.findViewById(R.id.dialog_btn_twitter);
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss, so it is called while the dialog is still
                    // showing.
                    getListener().onSocialTwitterClick();
                    dismiss();
                }
            });

            final ImageView facebookButton = (ImageView) view.findViewById(R.id.dialog_btn_facebook);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onSocialFacebookClick();
                    dismiss();
                }
            });

            final ImageView gPlusButton = (ImageView) view.findViewById(R.id.dialog_btn_gplus);
            gPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onSocialGooglePlusClick();
                    dismiss();
                }
            });

            final ImageView mailButton = (ImageView) view.findViewById(R.id.dialog_btn_mail);
            mailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListener().onSocialMailClick();
                    dismiss();
                }
            });

        }
    }

}
