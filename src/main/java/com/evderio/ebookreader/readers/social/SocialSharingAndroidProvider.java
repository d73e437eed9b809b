/*
 * Shares a book through Android's send chooser. The intent carries a plain-text and an HTML
 * message built by UtilsSharing, plus an application id extra read from resources. If
 * ActivityUtils.startActivity reports failure, a long toast saying no app can perform the action
 * is shown on the UI thread.
 */
package com.evderio.ebookreader.readers.social;

import android.content.Intent;
import android.widget.Toast;

import com.evderio.ebookreader.readers.AppReaderBook;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.utils.ActivityUtils;

public class SocialSharingAndroidProvider implements SocialSharingProvider {

    private static void showNoAppsToast(ReaderActivity activity) {
        Toast.makeText(activity, R.string.no_apps_can_perform_this_action, Toast.LENGTH_LONG).show();
    }

    public void share(final ReaderActivity activity, AppReaderBook appBook) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, UtilsSharing.buildPlainShareText(activity, appBook));
        intent.putExtra(android.content.Intent.EXTRA_HTML_TEXT, UtilsSharing.buildHtmlShareText(activity, appBook));
        // Extra key and value are read as plain strings; receivers that don't know the key ignore
        // it.
        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", activity.getString(R.string.facebook_appid));

        // runOnUiThread lets the toast be shown even if share is called off the main thread.
        if(!ActivityUtils.startActivity(activity, Intent.createChooser(intent, activity.getString(R.string.title_sharing_intent))))
            activity.runOnUiThread(() -> showNoAppsToast(activity));
    }

}
