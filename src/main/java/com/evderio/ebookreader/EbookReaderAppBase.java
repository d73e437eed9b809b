/*
 * A base application class that holds the process-wide instance and shared helpers: the app
 * context, in-process broadcasts, the leak watcher and a foreground check. Its onCreate installs
 * leak detection, binds preferences, creates storage directories and registers lifecycle callbacks
 * that run a foreground-session timer. The timer runs from each activity resume to the next pause.
 * Subclasses supply the download scheduler, provider lookup, launch activity and book opening.
 * They must call setInstance before any static accessor is used, because the instance is only set
 * there.
 */
package com.evderio.ebookreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.evderio.ebookreader.clouds.virtualfs.FSNode;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.utils.GlobalEventListener;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

public abstract class EbookReaderAppBase extends MultiDexApplication {

	/**
	 * Null until a subclass calls setInstance; getAppContext and getRefWatcher dereference it
	 * without a check.
	 */
	private static EbookReaderAppBase instance;

	private RefWatcher refWatcher = null;

	/**
	 * Only resume and pause reach the tracker. Moving between activities pauses one and resumes
	 * the next, so the tracker is stopped and started again.
	 */
	private ActivityLifecycleCallbacks createLifecycleCallbacks(
			AppFgSessionTimeTracker sessionTracker) {
		return new ActivityLifecycleCallbacks() {

			@Override
			public void onActivityCreated(@NonNull Activity activity,
					Bundle savedInstanceState) {
			}

			@Override
			public void onActivityDestroyed(@NonNull Activity activity) {
			}

			@Override
			public void onActivityPaused(@NonNull Activity activity) {
				sessionTracker.stop();
			}

			@Override
			public void onActivityResumed(@NonNull Activity activity) {
				sessionTracker.start();
			}

			@Override
			public void onActivitySaveInstanceState(@NonNull Activity activity,
					@NonNull Bundle outState) {
			}

			@Override
			public void onActivityStarted(@NonNull Activity activity) {
			}

			@Override
			public void onActivityStopped(@NonNull Activity activity) {
			}
		};
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(getAppContext());
	}

	public static EbookReaderAppBase getInstance() {
		return instance;
	}

	public static RefWatcher getRefWatcher() {
		return getInstance().refWatcher;
	}

	/**
	 * The returned watcher is kept so that getRefWatcher can reach it from anywhere through the
	 * instance.
	 */
	private void setupLeakCanary() {
		refWatcher = LeakCanary.install(this);
	}

	private void setupPlaceholder() {
	}

	/**
	 * Sets a system property for the java8.util library; it runs early in onCreate, before the
	 * later startup steps.
	 */
	private static void configureJava8Util() {
		System.getProperties().setProperty("java8.util.Spliterators.assume.oracle.collections.impl", "false");
	}

	/**
	 * getMyMemoryState fills the passed object for this process. A visible process counts as well
	 * as a foreground one, so a partly covered activity still reports true.
	 */
	public static boolean isAppInForeground() {
		ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(myProcess);
		int importance = myProcess.importance;
		return importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
				importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/**
	 * Only the event's action string is sent, as an Intent without extras, and it stays within the
	 * process through LocalBroadcastManager.
	 */
	public static void broadcastEvent(GlobalEventListener.Event event) {
		getLocalBroadcastManager().sendBroadcast(new Intent(event.getAction()));
	}

	protected static void setInstance(EbookReaderAppBase instance) {
		EbookReaderAppBase.instance = instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		configureJava8Util();
		setupLeakCanary();
		setupPlaceholder();

		// force is true, so this context replaces any stored earlier.
		EbookReaderPrefs.init(this, true);
		EbookReaderPaths.createDirectories(this);
		// Held only by the callbacks registered next, which start and stop it.
		AppFgSessionTimeTracker appTimeTracker = new AppFgSessionTimeTracker();
		registerActivityLifecycleCallbacks(createLifecycleCallbacks(appTimeTracker));
	}

	public abstract DownloadScheduler getDownloadScheduler();
	public abstract FSProvider getProvider(FSNode node);
	public abstract Class<? extends BaseActivity> getLaunchActivity();
	public abstract void openBookFromEncodedNode(String nodeData);
	public abstract void showMainActivity();
}
