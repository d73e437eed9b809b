/*
 * Entry activity that initialises ELog, shows the launcher layout and finishes at once. It starts
 * SplashScreen only when needStartApp finds this app's task holding a single activity, or finds no
 * such task. If the task already holds more activities, nothing new starts.
 */
package com.evderio.ebookreader.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.SplashScreen;

import java.util.List;

public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ELog.cinit(this);
        
        setContentView(R.layout.activity_launcher);

		if (needStartApp()) {
			Intent intent = new Intent(this, SplashScreen.class);
			startActivity(intent);
		}
        
		// Runs in both cases, so this activity never remains open.
		finish();        
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {    	
		super.onConfigurationChanged(newConfig);
	}
    
    /**
	 * Checks whether the application's task holds only this activity.
	 * 
	 * @return true if the application's task has a single activity or is not
	 *         found among the running tasks
	 */
    private boolean needStartApp() {
		// Requests up to 1024 running tasks. The first task whose base activity has this package
		// name decides the answer.
		List<ActivityManager.RunningTaskInfo> tasksInfo = ((ActivityManager) getSystemService(ACTIVITY_SERVICE))
				.getRunningTasks(1024);

		if (!tasksInfo.isEmpty()) {
			String ourAppPackageName = getPackageName();
			for (int i = 0, size = tasksInfo.size(); i < size; i++) {
				ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(i);
				if (ourAppPackageName.equals(taskInfo.baseActivity
						.getPackageName())) {
					// A count of 1 means the task holds just one activity, so the app is started
					// afresh.
					return taskInfo.numActivities == 1;
				}
			}
		}
		return true;
	}
}
