/*
 * Stand-in for com.inscription.WhatsNewDialog (the Inscription library, which no registry serves):
 * shows the release notes of the installed version once; wasShown tells whether that has happened.
 */
package com.inscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

public class WhatsNewDialog extends ChangeLogDialog {
    private static final String PREFS = "inscription", KEY = "whatsnew_shown_version";

    public WhatsNewDialog(Activity activity) {
        super(activity);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public boolean wasShown() {
        return versionName().equals(prefs().getString(KEY, null));
    }

    @Override
    public void show() {
        String version = versionName();
        prefs().edit().putString(KEY, version).apply();
        String text = notes(version);
        if (text.length() > 0) {
            new AlertDialog.Builder(activity).setTitle("What's new").setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
