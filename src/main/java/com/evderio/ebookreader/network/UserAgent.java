package com.evderio.ebookreader.network;

import android.content.Context;
import android.os.Build;

import com.evderio.ebookreader.utils.UtilsPackage;

/**
 * The User-Agent the network actions send: "Ebook Reader VERSION, DEVICE, Android SDK N".
 * Built once by the application at start.
 */
public class UserAgent {
	private static String sUserAgent = null;

	public static void create(Context context) {
		sUserAgent = "Ebook Reader " + UtilsPackage.getVersionName(context) + ", " + Build.MODEL
				+ ", Android SDK " + Build.VERSION.SDK_INT;
	}

	public static String get() {
		return sUserAgent;
	}
}
