/*
 * Shows the settings screen with a switch for online sync, a switch for syncing on Wi-Fi, and a
 * "Sync now" button, reading and storing each setting through OnlineSync. onCreate first asks the
 * application's VersionChecker whether the ANNOTATIONS_SYNC_OLD feature is on. If it is off, every
 * control is unchecked and disabled, a notice is shown, and no change listener is attached. If it
 * is on, both switches are loaded from the stored values and the activity itself listens for
 * changes, storing each one.
 */
package com.evderio.ebookreader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.network.onlinesync.OnlineSync;
import com.evderio.ebookreader.update.VersionChecker;

/**
 * Simple screen with a few settings: currently contains only control wi-fi over online sync and "Sync now"
 * 
 */
public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener
{
    private ImageButton mButtonBack;
    private Button mSyncNow;
    private CompoundButton mSyncEnable;
    private CompoundButton mSyncEnableWifi;

    /**
     * Static helper to start activity
     * 
     * @param context
     */
    public static void start(Context context)
    {
        // Launch settings activity
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The custom window animation is set only when the API level is above 5; on older levels
        // the default transition stays.
        if(Build.VERSION.SDK_INT > 5)
        {
            getWindow().getAttributes().windowAnimations = R.style.RighToLeftAnimimation;
        }

        setContentView(R.layout.activity_settings);

        mSyncNow = (Button)findViewById(R.id.onlinesync_now);
        // "Sync now" passes this activity to OnlineSync.launchSyncAllOnce and does not change any
        // stored setting.
        mSyncNow.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                OnlineSync.launchSyncAllOnce(SettingsActivity.this);
            }
        });

        mButtonBack = (ImageButton)findViewById(R.id.button1);
        mButtonBack.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        mSyncEnable = (CompoundButton)findViewById(R.id.onlinesync_enable);
        mSyncEnableWifi = (CompoundButton)findViewById(R.id.onlinesync_enable_wifi);

        View syncTemporarilyDisabledMessage = findViewById(R.id.sync_temporarily_disabled);

        // Sync controls are disabled while the annotations sync feature is turned off.
        if(!EBookReaderApplication.getVersionChecker().isFeatureEnabled(VersionChecker.AppFeature.ANNOTATIONS_SYNC_OLD))
        {
            // The switches are set here before any listener exists, so onCheckedChanged never runs
            // and the stored sync settings are left as they are.
            mSyncEnable.setChecked(false);
            mSyncEnableWifi.setChecked(false);
            mSyncEnable.setEnabled(false);
            mSyncEnableWifi.setEnabled(false);
            mSyncNow.setEnabled(false);

            syncTemporarilyDisabledMessage.setVisibility(View.VISIBLE);
        }
        else
        {
            mSyncEnable.setChecked(OnlineSync.getSyncEnabled(this));
            mSyncEnableWifi.setChecked(OnlineSync.getSyncOnWifi(this));
            // The Wi-Fi switch can only be changed while sync itself is on; onCheckedChanged keeps
            // this rule when the main switch is toggled.
            mSyncEnableWifi.setEnabled(OnlineSync.getSyncEnabled(this));
            // Listeners are attached only after the switches are set from stored values, so
            // loading the screen does not store values again or start a sync.
            mSyncEnable.setOnCheckedChangeListener(this);
            mSyncEnableWifi.setOnCheckedChangeListener(this);

            syncTemporarilyDisabledMessage.setVisibility(View.GONE);
        }

        TextView title = (TextView)findViewById(R.id.textViewCaption);
        title.setText("Settings");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if(buttonView == mSyncEnable)
        {
            // Both turning sync on and turning it off store the flag, update the Wi-Fi switch's
            // enabled state and call OnlineSync.launchSyncAll.
            OnlineSync.setSyncEnabled(this, isChecked);
            mSyncEnableWifi.setEnabled(isChecked);
            OnlineSync.launchSyncAll(this);
        }
        else if(buttonView == mSyncEnableWifi)
        {
            // A change to the Wi-Fi switch is only stored; no sync is started from here.
            OnlineSync.setSyncOnWifi(this, isChecked);
        }
    }
}
