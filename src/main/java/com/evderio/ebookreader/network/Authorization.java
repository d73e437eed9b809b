/*
 * Logs a user in by posting a URL-encoded login form, then copies the cookies the HTTP client
 * collected into the device cookie store. doExecute builds the form from the credentials given at
 * construction. isLogged is static and reads only the stored cookies, so it needs no instance. The
 * action yields no readable content: both content getters and setParams throw.
 */
package com.evderio.ebookreader.network;

import android.webkit.CookieManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

/**
 * Class used to perform authorization. In current implementation it uses url form authorization.
 */
public class Authorization extends SingleNetworkAction {
	private final String mUsername;
	private final String mPassword;
	
	private final HttpPost mHttpPost;
	
	public Authorization(String aUsername, String aPassword, String aID) {
		super(aID);
		mUsername = aUsername;
		mPassword = aPassword;
		mHttpPost = new HttpPost();
	}
	
	public static final String DEFAULT_LOGIN_ID = "DEFAULT_LOGIN_ID";
	
	public Authorization(String aUsername, String aPassword) {
		this(aUsername, aPassword, DEFAULT_LOGIN_ID);
	}
	
	/**
	 * Returns true only when the stored cookies for aUrl hold an "authenticator" entry with a
	 * non-empty value. Logout's local reset writes "authenticator=&authkey=", which counts as
	 * logged out. No cookies, or any exception, gives false.
	 */
	public static boolean isLogged(String aUrl) {
		boolean result = false;
		try {
			// Expired cookies are dropped first so that a stale authenticator cannot report a
			// login.
			CookieManager.getInstance().removeExpiredCookie();
			final String cookies = CookieManager.getInstance().getCookie(aUrl);

			if (cookies != null) {
				if (cookies.contains("authenticator=") && !cookies.contains("authenticator=&")) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	@Override
	public InputStream getContentAsStream() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getContentAsString() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setParams(Map<String, String> aParams) {
		throw new UnsupportedOperationException();	
	}

	@Override
	protected com.evderio.ebookreader.network.NetworkAction.Code doExecute(String aUrl) {
		try {
			mHttpPost.setURI(new URI(aUrl));
			mHttpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
			// Four form fields are sent, UTF-8 encoded: the two credentials, an empty "hdr" and
			// the "Login" button value.
			final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("txtUsername", mUsername));
			nameValuePairs.add(new BasicNameValuePair("txtPassword", mPassword));
			nameValuePairs.add(new BasicNameValuePair("hdr", ""));
			nameValuePairs.add(new BasicNameValuePair("Login", "Login"));
			mHttpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			
			mResponse = mHttpClient.execute(mHttpPost);
			// Cookies from the login response are copied into the device store, so isLogged and
			// later requests see the session.
			final List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
			setCookies(cookies);
			
		}catch (final SSLException e) {
			e.printStackTrace();
			return Code.CERTIFICATE;
		} catch (final SocketException e) {
			return Code.NO_INTERNET_ESTABLISHED;
		} catch (final IOException e) {
			return Code.NO_INTERNET_ESTABLISHED;
		} catch (final Exception e) {
			e.printStackTrace();
			return Code.ERROR;
		}
		return Code.OK;
	}

	@Override
	public boolean isCanceled() {
		return false;
	}
	
}
