/*
 * Logs the user out in one of two ways chosen at construction. The server path posts to the given
 * URL and stores the cookies the response leaves. The local path blanks the login cookies and then
 * clears the whole device cookie store. Neither path reads a response body, so both content
 * getters throw.
 */
package com.evderio.ebookreader.network;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.InputStream;
import java.net.URI;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;

/**
 * Class used to perform logout (on a server or reset cookies on device)
 */
public class Logout extends SingleNetworkAction{
	public static final String DEFAULT_LOGOUT_ID = "default_logout_id";
	
	private final HttpPost mHttpPost = new HttpPost();
	private final boolean mLogoutOnServer;
	public Logout(boolean aLogoffOnServer) {
		super(Logout.DEFAULT_LOGOUT_ID);
		mLogoutOnServer = aLogoffOnServer; 
	}

	@Override
	public String getContentAsString() {
		throw new UnsupportedOperationException();
	}

	@Override
	public InputStream getContentAsStream() {
		throw new UnsupportedOperationException();
	}
	@Override
	protected Code doExecute(final String aUrl) {
		// The URL is used only on the server path; the local reset ignores it.
		Code result;
		if(mLogoutOnServer){
			result = logoutOnServer(aUrl);
		}
		else{
			result = resetCookies();
		}
		return result;
	}

	/**
	 * SSLException is caught before the generic handler so that certificate failures report
	 * CERTIFICATE. Anything else, including a malformed URL, reports ERROR.
	 */
	private Code logoutOnServer(String aUrl) {
		try {
			mHttpPost.setURI(new URI(aUrl));
			mResponse = mHttpClient.execute(mHttpPost);
			List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
			setCookies(cookies);
			
		}catch (SSLException e) {
            e.printStackTrace();
            return Code.CERTIFICATE;
        } catch (Exception e) {
            e.printStackTrace();
            return Code.ERROR;
        }
        return Code.OK;
	}

	/**
	 * Clears the authentication cookies and removes all cookies
	 * @return code of execution
	 */
	private Code resetCookies() {
		// Login cookies are first overwritten with empty values for both https and http, the form
		// Authorization.isLogged treats as logged out. Only then are all cookies removed and the
		// store synced. This path always returns OK.
		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie("https://sec.reader-service.example", "userPTI=authenticator=&authkey=; domain=.reader-service.example;");
		cookieManager.setCookie("https://sec.reader-service.example", "user=UName=&UID=; domain=.reader-service.example;");
		cookieManager.setCookie("http://sec.reader-service.example", "userPTI=authenticator=&authkey=; domain=.reader-service.example;");
		cookieManager.setCookie("http://sec.reader-service.example", "user=UName=&UID=; domain=.reader-service.example;");
		cookieManager.removeSessionCookie();
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();
		return Code.OK;
	}

	@Override
	public boolean isCanceled() {
		return false;
	}

}
