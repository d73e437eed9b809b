/*
 * Application subclass that exposes itself through static getters and runs app-wide setup in
 * onCreate. getInstance returns null until onCreate stores the instance, so getAppContext,
 * getPreferences and getVersionChecker throw NullPointerException if called earlier. onCreate
 * starts the version refresh on a background thread. It then initializes paths, the image manager,
 * the decipher, the cookie sync manager and the user agent on the main thread, in that order.
 */
package com.evderio.ebookreader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.webkit.CookieSyncManager;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.network.UserAgent;
import com.evderio.ebookreader.update.VersionChecker;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.geometerplus.fbreader.Paths;
import org.geometerplus.zlibrary.core.image.ZLImageManager;

public class EBookReaderApplication extends Application {
	private static EBookReaderApplication sInstance = null;
	private VersionChecker mVersionChecker = null;

	public static EBookReaderApplication getInstance() {
		return sInstance;
	}

	public static Context getAppContext() {
		return getInstance().getApplicationContext();
	}

	public static SharedPreferences getPreferences() {
		// The "Already Run" file is the same one the dialog classes use to track when they were
		// shown.
		return getInstance().getSharedPreferences("Already Run", Context.MODE_PRIVATE);
	}

	public static VersionChecker getVersionChecker() {
		return getInstance().mVersionChecker;
	}

	@SuppressWarnings("unused")
	private static void dumpAppDataToSdCard(Context appContext) {
		String TAG = "data-dump";
		String packageName = appContext.getApplicationContext().getPackageName();
		Log.w(TAG, packageName + " data dump to " + Environment.getExternalStorageDirectory().getAbsolutePath());
		File indir = new File(Environment.getDataDirectory().getAbsolutePath() + "/data/" + packageName);
		File outdir = new File(Environment.getExternalStorageDirectory() + "/dump/" + packageName);
		try {
			FileUtils.copyDirectory(indir, outdir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.w(TAG, packageName + " data dump finished.");
	}
	
	@Override
	public void onCreate() {
		// Set before any other step, so code called from the initializers below can already reach
		// the application through getInstance.
		sInstance = this;

		Log.i("BUILD_INFO", String.format("Build info: %s", getString(R.string.build_info)));
		super.onCreate();
		ELog.cinit(this);

		// Assigned before the thread starts, so run() always sees a non-null checker.
		mVersionChecker = new VersionChecker(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				mVersionChecker.refresh();
			}
		}).start();

		Paths.init(getApplicationContext());

		new ZLImageManager();
		EB20Decipher.getInstance().init(this);

		CookieSyncManager.createInstance(this);
		UserAgent.create(this);
	}
}
