/*
 * Stand-in for com.inscription.ChangeLogDialog (the Inscription library, which no registry
 * serves): shows the app's release notes, res/raw/changelog.xml (release elements with a version
 * and their change elements), in an alert dialog.
 */
package com.inscription;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class ChangeLogDialog {
    protected final Activity activity;

    public ChangeLogDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        String text = notes(null);
        if (text.length() > 0) {
            new AlertDialog.Builder(activity).setTitle("Changelog").setMessage(text)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * The notes of every release, or of the release with the given version only.
     */
    protected String notes(String onlyVersion) {
        Resources res = activity.getResources();
        int id = res.getIdentifier("changelog", "raw", activity.getPackageName());
        StringBuilder text = new StringBuilder();
        if (id == 0) {
            return "";
        }
        try (InputStream in = res.openRawResource(id)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            boolean wanted = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("release".equals(parser.getName())) {
                    String version = parser.getAttributeValue(null, "version");
                    wanted = onlyVersion == null || onlyVersion.equals(version);
                    if (wanted) {
                        text.append(text.length() > 0 ? "\n" : "").append(version).append('\n');
                    }
                } else if ("change".equals(parser.getName()) && wanted) {
                    text.append("- ").append(parser.nextText().trim()).append('\n');
                }
            }
        } catch (Exception e) {
            return "";
        }
        return text.toString();
    }

    protected String versionName() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
