/*
 * Copies a login saved under the old preference key into UsersContract as the current user. It
 * then removes the key, so the copy happens only once.
 */
package com.evderio.ebookreader.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.evderio.ebookreader.contentprovider.UsersContract;

public class AppUpdater {
	
	public final static String PREFS_LOGIN = "loginInfo";
	private final static String USER_LOGIN = "userLogin";
	
	public static void updateCurrentEbooksComUser(Context mContext) {
		SharedPreferences settings = mContext.getSharedPreferences(PREFS_LOGIN, android.content.Context.MODE_PRIVATE);
		
		String eBooksComLogin = settings.getString(USER_LOGIN, null);
		if (eBooksComLogin != null) {
			UsersContract.setCurrentUserLogin(eBooksComLogin);
			settings.edit().remove(USER_LOGIN).commit();
		}
	}

}
