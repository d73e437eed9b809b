/*
 * Shows a screen that points users to a separate app, with buttons to open or get it, to snooze
 * the prompt, or to suppress it for good. onCreate wires the three buttons, and onResume relabels
 * the primary one. The back and "not now" paths store a dismissal time that MovedScreenPrompt
 * compares against for its one-day snooze, while "never" sets a flag that stops later prompts.
 * Opening the app falls back to the Play Store, and then to a web download page.
 */
package com.evderio.ebookreader.moved;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.utils.ActivityUtils;

public class MovedScreenActivity extends BaseActivity {

    /**
     * Kept as a field because onResume changes its label after onCreate has run.
     */
    private Button mPrimaryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moved_screen);
        mPrimaryButton = findViewById(R.id.moved_screen_primary_button);
        mPrimaryButton.setOnClickListener(this::onPrimaryClick);
        findViewById(R.id.moved_screen_not_now_button).setOnClickListener(this::onNotNowClick);
        findViewById(R.id.moved_screen_never_button).setOnClickListener(this::onNeverClick);
        // savedInstanceState is null only on a fresh creation, so a recreation such as a rotation
        // does not log a second shown event.
        if (savedInstanceState == null) {
            MovedScreenPrompt.logEvent(this, "migration_screen_shown");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not once in onCreate, so returning from the store after
        // installing shows the open label.
        final boolean isInstalled = MovedScreenPrompt.isNewAppInstalled(this);
        final int label = isInstalled ? R.string.moved_screen_open_button : R.string.moved_screen_get_button;
        mPrimaryButton.setText(label);
    }

    @Override
    public void onBackPressed() {
        // Back counts as a snooze: the timestamp is written before the activity finishes.
        recordDismissal();
        super.onBackPressed();
    }

    private void recordDismissal() {
        MovedScreenPrompt.logEvent(this, "migration_dismissed");
        // Wall-clock milliseconds; MovedScreenPrompt.shouldShowPrompt measures the one-day snooze
        // from this value.
        EbookReaderPrefs.MovedScreen.setDismissedAt(System.currentTimeMillis());
    }

    private void onPrimaryClick(View view) {
        openNewApp();
    }

    private void onNotNowClick(View view) {
        recordDismissal();
        finish();
    }

    private void onNeverClick(View view) {
        dismissForever();
    }

    private void dismissForever() {
        MovedScreenPrompt.logEvent(this, "migration_never_again");
        // The suppress flag is checked first in MovedScreenPrompt.shouldShowPrompt, so it also
        // overrides the forced first-start prompt.
        EbookReaderPrefs.MovedScreen.setSuppressed(true);
        finish();
    }

    private void openNewApp() {
        final PackageManager pm = getPackageManager();
        final Intent newApp = pm.getLaunchIntentForPackage("com.evderio.reader.app");

        // A null launch intent means the package has no launchable activity; a false result from
        // ActivityUtils.startActivity is treated the same way, and both go to the store.
        if (newApp == null || !ActivityUtils.startActivity(MovedScreenActivity.this, newApp)) {
            MovedScreenPrompt.logEvent(this, "migration_open_store");
            openPlayStore();
        } else {
            MovedScreenPrompt.logEvent(this, "migration_open_new_app");
        }
    }

    private void openPlayStore() {
        try {
            String url = "market://details?id=com.evderio.reader.app&referrer=utm_source%3Dlegacy_android%26utm_medium%3Dinterstitial";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Pinning the package sends the intent only to the Play Store app; if it is absent,
            // startActivity throws ActivityNotFoundException and the web download page is opened
            // instead.
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logs.app.warn("Play Store not available; opening %s", "https://app.reader-vendor.example/download");
            ActivityUtils.openUri(this, Uri.parse("https://app.reader-vendor.example/download"));
        }
    }
}
