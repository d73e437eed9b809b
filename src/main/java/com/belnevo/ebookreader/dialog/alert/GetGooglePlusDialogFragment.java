/*
 * Alert that sends the user to the store listing for the package in GPLUS_PACKAGE_NAME. Its
 * positive button opens that listing through the market scheme, or as a web page on devices that
 * CheckDevice flags, and then dismisses through super. The dialog is cancelable and shows no
 * negative button or checkbox.
 */
package com.belnevo.ebookreader.dialog.alert;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import biz.valnonix.epub3reader.utils.CheckDevice;

import com.evderio.ebookreader.R;
import com.belnevo.ebookreader.dialog.DialogSettings;

import java.util.List;

public class GetGooglePlusDialogFragment extends AbstractAlertDialogFragment {

    private static final String MARKET_LINK = "market://details?id=";

    private static final String GPLUS_PACKAGE_NAME = "com.google.android.apps.plus";

    private static final String GOOGLE_PLAY_LINK = "https://play.google.com/store/apps/details?id=";

    @Override
    protected Bundle getDialogSettings(Bundle data) {
        final Bundle settings = super.getDialogSettings(data);
        settings.putInt(DialogSettings.BUTTON_POS_VISIBILITY.name(), View.VISIBLE);
        settings.putInt(DialogSettings.BUTTON_NEG_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.CHECK_BOX_VISIBILITY.name(), View.GONE);
        settings.putInt(DialogSettings.TITLE.name(), R.string.dialog_getgoogleplus_title);
        settings.putInt(DialogSettings.TEXT.name(), R.string.dialog_getgoogleplus_message);
        settings.putInt(DialogSettings.BUTTON_POS_TEXT.name(), R.string.dialog_getgoogleplus_button);
        settings.putBoolean(DialogSettings.CANCELABLE.name(), true);
        return settings;
    }

    @Override
    protected void onPositiveClick() {
        // Devices flagged by either CheckDevice check go straight to the web listing; every other
        // device tries the market scheme.
        if (CheckDevice.isKindleDevice() || CheckDevice.isBlackberryDevice()) {
            goToMarketWeb();
        } else {
            goToMarketApp();
        }
        super.onPositiveClick();
    }

    private void goToMarketApp() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(MARKET_LINK + GPLUS_PACKAGE_NAME));
        // queryIntentActivities with flags 0 lists the activities that can handle the market
        // intent. An empty list means none is installed, so a toast is shown instead, because
        // startActivity would throw ActivityNotFoundException.
        List<ResolveInfo> applications = getActivity().getPackageManager().queryIntentActivities(intent, 0);
        if (applications.size() > 0) {
            getActivity().startActivity(intent);
        } else {
            Toast.makeText(
                    getActivity(),
                    "Please check do you have Android Market app on your device?",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the web listing address from GOOGLE_PLAY_LINK plus the package name and opens it with
     * ACTION_VIEW.
     */
    private void goToMarketWeb(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(GOOGLE_PLAY_LINK + GPLUS_PACKAGE_NAME));
        getActivity().startActivity(intent);
    }
}
