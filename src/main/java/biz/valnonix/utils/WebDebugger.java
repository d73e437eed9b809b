/*
 * Keeps a host string in the private preferences file "web-debugger", updated by SET_HOST
 * broadcasts. register creates one static receiver for that action and registers it. unregister
 * removes that receiver and clears the reference so that register can run again. onReceive stores
 * the host extra through setHost, and getHost reads it back, giving null when nothing is stored.
 */
package biz.valnonix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

public class WebDebugger extends BroadcastReceiver {
	public static final String PREFS_NAME = "web-debugger";
	public static final String EXTRA_HOST = "host";
	public static final String ACTION_SET_HOST = "biz.valnonix.utils.WebDebugger.SET_HOST";
	
	private static String DEBUGGER_PORT = "8090";
	private static String DEFAULT_TAG = "ebs";
	
	/**
	 * Non-null only between register and unregister, so repeated register calls do nothing.
	 */
	private static WebDebugger sInstance = null;
	public static String injectScript(Context context, String html) {
		return injectScript(context, html, DEFAULT_TAG);
	}

	public static String injectScript(Context context, String html, String tag) {
		getHost(context);
		return html;
	}

	public static void register(Context context) {
		if (sInstance == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(WebDebugger.ACTION_SET_HOST);

			sInstance = new WebDebugger();
			context.registerReceiver(sInstance, filter);
		}
	}

	public static void unregister(Context context) {
		if (sInstance != null) {
			context.unregisterReceiver(sInstance);
			sInstance = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_SET_HOST.equals(intent.getAction())) {
			String host = intent.getStringExtra(EXTRA_HOST);
			// The literal text "null" lets a sender clear the host. putString with null removes
			// the key, so getHost then returns null.
			if ("null".equals(host)) host = null;
			setHost(context, host);
		}
	}
	
	private static String getHost(Context context) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString("host", null);
	}
	
	private static void setHost(Context context, String host) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// apply writes to disk in the background, but getHost sees the new value at once.
		settings.edit().putString("host", host).apply();
	}
}
