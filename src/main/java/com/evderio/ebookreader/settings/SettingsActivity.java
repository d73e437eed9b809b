/*
 * Settings screen that sets up its layout, colours and a toolbar whose back action behaves like
 * the system back key; a notification intent delivered to the running screen is passed on to the
 * main activity.
 */
package com.evderio.ebookreader.settings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.MainActivity;

public class SettingsActivity extends BaseActivity {
    private void onBackClicked(View v) {
        onBackPressed();
    }

    public static void launch(Activity activity) {
        // Request code 1 is what the caller's onActivityResult will see when this screen closes.
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.ab_fg, null));

        createToolbarWithListener(R.id.toolbar, R.string.title_settings, 0, this::onBackClicked);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification intents are handed on to the main activity.
        if (UtilNotification.hasNotificationType(intent)) {
            MainActivity.startWithIntent(this, intent);
            // Closes this screen once the notification has been handed on.
            finish();
        }
    }
}
