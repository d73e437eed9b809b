/*
 * Static helpers for the user's login state: they record the current login in UsersContract, start
 * authorization and logout network actions against URLs from string resources, and build the
 * signed bookshelf request URL. A static flag set by storeLogin is read and cleared by
 * isUserChanged, so only the first check after a login change sees true.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.network.Authorization;
import com.evderio.ebookreader.network.EndNetworkActionListener;
import com.evderio.ebookreader.network.Logout;

import java.util.Date;

public class UtilsLogin {
	private static boolean isUserChanged = false;

	/**
	 * Switches the current login to a fixed placeholder name without raising the changed flag, so
	 * isUserChanged does not report this switch.
	 */
	public static void logoutInApp(Context context) {
		UsersContract.setCurrentUserLogin("FreeUserLoginWithoutAccount");
	}

	public static void tryToLoginOnServer(Context context, EndNetworkActionListener listener, String login, String pass) {
	    Authorization authAction = new Authorization(login, pass);
	    authAction.setEndNetworkOperationListener(listener);
	    String authorizationURL = context.getResources().getString(R.string.url_authorization);
	    authAction.execute(authorizationURL);
	}

    public static void requestLogout(Context context, EndNetworkActionListener listener, boolean logoutOnServer) {
        Logout logoutAction = new Logout(logoutOnServer);
        logoutAction.setEndNetworkOperationListener(listener);
        String logoutURL = context.getResources().getString(R.string.url_logout);
	    logoutAction.execute(logoutURL);
	}
    
	public static void storeLogin(Context context, String login) {
		setUserChanged(true);
		UsersContract.setCurrentUserLogin(login);
	}

	/**
	 * A second call with no storeLogin in between returns false.
	 */
	public static boolean isUserChanged() {
		boolean result = isUserChanged; 
		setUserChanged(false);
		return result;
	}

	private static void setUserChanged(boolean isUserChanged) {
		UtilsLogin.isUserChanged = isUserChanged;
	}

	public static String getLoadBookshelfURL(Context context) {
		String deviceID = EB20Decipher.getInstance().getRequestStringID(context);
		String secretKey = context.getString(R.string.cookies_secretKey);

		// The h parameter is what UtilsString.hash returns for the secret string followed by the
		// device ID, with "MD5" as the algorithm name; ts is the current time in epoch
		// milliseconds, so consecutive URLs differ.
		String url = context.getString(R.string.url_bookshelf) + "?" +
				"d=" + deviceID + "&" + 
				"h=" + UtilsString.hash(secretKey + deviceID, "MD5") + "&" +
				"ts=" + new Date().getTime();
		return url;
	}
}
