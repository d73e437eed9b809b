/*
 * Runs an HTTP GET and passes cookies between the WebView cookie store and the Apache client.
 * execute starts a thread that calls doExecute, reads the body into mEntityString, and then
 * notifies the listener on that same thread. Callers that invoke doExecute directly leave the body
 * unread. Before the request, doExecute loads the stored cookies into the client and a Cookie
 * header. Afterwards it writes the client's cookies back and records the user ID from the "user"
 * cookie.
 */
package com.evderio.ebookreader.network;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.cyneren.ebooks.ebookreader.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Class which performs network requests (in current implementation uses GET method).
 * Main function is to execute requests basic on listed parameters 
 *
 */
public class SingleGetRequest implements NetworkAction {
	private final static String TAG = "SingleGetRequest";
	private String mUserID;
	/**
	 * Volatile because cancel clears it on one thread while the worker thread reads it.
	 */
	private volatile EndNetworkActionListener mListener;
	private HttpResponse mResponse;
	private DefaultHttpClient mClient;
	private final String mID;
	private boolean mCookiesEnabled = true;
	private boolean mIsCanceled = false;
	/**
	 * Filled only by execute's thread after doExecute, so it is null until then and stays null
	 * when doExecute is called directly.
	 */
	private String mEntityString;

	public SingleGetRequest(final String aID) {
		mID = aID; 
	}
	
	public SingleGetRequest(final String aID, final EndNetworkActionListener aListener) {
		this.mIsCanceled = false;
		this.mID = aID;
		this.mListener = aListener;
	}
	
	/**
	 * Sets possibility to use cookies during network operation execution
	 */
	public void setCookiesEnabled(boolean aState){
		mCookiesEnabled = aState;
	}

	@Override
	public String getContentAsString() {
		return mEntityString;
	}

	/**
	 * Reads the whole body as a string and consumes the entity. Returns null when there is no
	 * response or entity, or when reading fails.
	 */
	public String getContent() {
		String result = null;
		try {
			if (mResponse != null) {
				HttpEntity entity = mResponse.getEntity();
				if (entity != null) {
					result = EntityUtils.toString(mResponse.getEntity());
					entity.consumeContent();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public InputStream getContentAsStream() {
		InputStream instream = null;
		final HttpEntity entity = mResponse.getEntity();
		if (entity != null) {
			try {
				instream = entity.getContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return instream;
	}

	@Override
	public String getOperationID() {
		return mID;
	}

	@Override
	public void setEndNetworkOperationListener(EndNetworkActionListener aListener) {
		this.mListener = aListener;
	}

	/**
	 * The listener is cleared before it is told, so the finishing thread does not report a second
	 * time. Before the first doExecute, mClient is null and the shutdown's exception is caught.
	 */
	public void cancel() {
		mIsCanceled = true;
		final EndNetworkActionListener listener = mListener;
		mListener = null;
		if(listener != null){
			listener.onEndNetworkOperation(this, Code.CANCELED_BY_USER);
		}
		try {
			mClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean isCanceled() {
		return mIsCanceled;
	}

	protected Code doExecute(final String aUrl) {
		if (!UtilsNetwork.isInternetConnection(EBookReaderApplication.getAppContext())) {
			return Code.NO_INTERNET_ESTABLISHED;
		}
		final HttpGet method = new HttpGet();
		final HttpParams params = new BasicHttpParams();
		// Connecting may take up to 3000 ms, and each read may wait up to 5000 ms before a timeout
		// exception is thrown.
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 5000);

		// A new client is created on every call, and cancel shuts down the connection manager of
		// the latest one.
		mClient = new DefaultHttpClient(params);
		mClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, UserAgent.get());

		if (mCookiesEnabled) {
			mClient.setCookieStore(getCookie());
		}
		try {
			method.setURI(new URI(aUrl));
		} catch (URISyntaxException e2) {
			e2.printStackTrace();
			return Code.NO_INTERNET_ESTABLISHED;
		}

		if (mCookiesEnabled) {
			// Cookies reach the server both through the client's store and through this explicit
			// header built from the stored cookies for the URL.
			method.setHeader("Cookie", CookieManager.getInstance().getCookie(aUrl));
		}
		try {
			if (!mIsCanceled) {
				mResponse = mClient.execute(method);
			}
		} catch (final SSLException e) {
			e.printStackTrace();
			return Code.CERTIFICATE;
		} catch (final ConnectException e) {
			return Code.TIMEOUT;
		} catch (final ConnectTimeoutException e) {
			return Code.TIMEOUT;
		} catch (final SocketTimeoutException e) {
			return Code.TIMEOUT;
		} catch (final IOException e) {
			e.printStackTrace();
			return Code.ERROR;
		} catch (final Exception e) {
			e.printStackTrace();
			return Code.ERROR;
		}

		if (mCookiesEnabled && !mIsCanceled) {
			final List<Cookie> cookies = mClient.getCookieStore().getCookies();
			setCookies(cookies);
			setUserNameAndIDFromCookie(cookies);
		}
		return Code.OK;
	}

	/**
	 * Uses only the first cookie named "user" and parses its value as a query string, so
	 * "UName=x&UID=7" sets mUserID to "7". The login names are only logged. With no such cookie,
	 * mUserID keeps its previous value.
	 */
	private void setUserNameAndIDFromCookie(List<Cookie> aCookies) {
		Log.v(TAG, "setUserNameAndIDFromCookie()", "\n");
		for (Cookie coc : aCookies) {
			if (!coc.getName().equals("user")) {
				continue;
			}
			String value = coc.getValue();
			Uri uri = Uri.parse("cookies?" + value);
			mUserID = uri.getQueryParameter("UID");
			String login = uri.getQueryParameter("UName");
			String loginFromApp = UsersContract.getCurrentUserLogin();
			Log.v(TAG, "setUserNameAndIDFromCookie, LoginFromApp: " + loginFromApp);
			Log.v(TAG, "setUserNameAndIDFromCookie, LoginFromCookies: " + login);
			Log.v(TAG, "setUserNameAndIDFromCookie, UserID: " + mUserID);
			break;
		}		
	}

	/**
	 * Returns cookies taken from cooke storage on device. This cookies are used
	 * during network requests
	 * 
	 * @return an object whith cookies
	 */
	public CookieStore getCookie() {
		final CookieManager cookieManager = CookieManager.getInstance();
		CookieSyncManager.getInstance().sync();
		final String cookieString = cookieManager.getCookie("https://sec.reader-service.example");
		final BasicCookieStore cs = new BasicCookieStore();
		int index = -1;

		if ((cookieString == null) || (cookieString.length() == 0)) {
			return cs;
		}

		while (true) {
			if (cookieString.indexOf("=", index) == -1) {
				return cs;
			}

			int new_index = cookieString.indexOf("; ", index);
			String name = cookieString.substring(index + 1, cookieString.indexOf("=", index));

			if (new_index == -1) {
				String value = cookieString.substring(cookieString.indexOf("=", index) + 1, cookieString.length());
				final BasicClientCookie cc = new BasicClientCookie(name, value);
				cs.addCookie(cc);
				return cs;
			} else {
				String value = cookieString.substring(cookieString.indexOf("=", index) + 1, new_index);
				final BasicClientCookie cc = new BasicClientCookie(name, value);
				cs.addCookie(cc);
				index = new_index + 1;
			}
		}
	}

	public String getUserID() {
		return mUserID;
	}

	/**
	 * Writes each cookie as "name=value; domain=d; expires=...; secure", leaving out expires when
	 * there is no expiry date. Every cookie goes under the same fixed https address, whatever its
	 * domain. The store is synced even when the list is empty.
	 */
	protected void setCookies(final List<Cookie> aCookies) {
		if (!aCookies.isEmpty()) {
			final CookieManager cookieManager = CookieManager.getInstance();
			SimpleDateFormat sdf = null;
			Cookie cookie;

			sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
			// expiry dates are written as GMT
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			for (int i = 0; i < aCookies.size(); i++) {
				cookie = aCookies.get(i);
				final String name = cookie.getName();
				final String value = cookie.getValue();
				final String domain = cookie.getDomain();
				String expires;

				if (cookie.getExpiryDate() == null) {
					expires = "";
				} else {
					expires = "; expires=" + sdf.format(cookie.getExpiryDate())
							+ " GMT";
				}
				final String cookieString = name + "=" + value + "; domain=" + domain + expires + "; secure";
				cookieManager.setCookie("https://sec.reader-service.example", cookieString);
			}
		}
		CookieSyncManager.getInstance().sync();
	}

	@Override
	public void execute(final String aUrl) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Code code = doExecute(aUrl);
				mEntityString = getContent();
				// The listener is read once into a local, so a concurrent cancel cannot make the
				// call go to null.
				final EndNetworkActionListener listener = mListener;
				if (listener != null) {
					listener.onEndNetworkOperation(SingleGetRequest.this, code);
				}
			}
		}).start();

	}
}
