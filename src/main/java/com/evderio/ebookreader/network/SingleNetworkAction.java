/*
 * Runs one HTTP request per call on a background thread and hands the reply to subclasses and a
 * listener. The constructor builds the HTTP client with timeouts and a user agent. execute starts
 * a thread that calls the subclass's doExecute, then reports the returned code to the listener.
 * The content getters read mResponse, which doExecute is expected to fill. Subclasses can build
 * query strings from parameters passed earlier to setParams, and can copy response cookies into
 * the WebView cookie store.
 */
package com.evderio.ebookreader.network;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class SingleNetworkAction implements NetworkAction{
		
	protected final DefaultHttpClient mHttpClient;
	protected HttpResponse mResponse;
	protected Map<String, String> mParams;
	private String mOperationID;
	
	private EndNetworkActionListener mListener;
	
	
	public SingleNetworkAction(String operationID) {
		mOperationID = operationID;
		
		HttpParams httpParameters = new BasicHttpParams();
		// The connect timeout is 3 seconds and the read (socket) timeout is 5 seconds, both in
		// milliseconds.
		int timeoutConnection = 3000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		mHttpClient = new DefaultHttpClient(httpParameters);
		mHttpClient.getParams()
		.setParameter(CoreProtocolPNames.USER_AGENT,
				UserAgent.get());
	}
	
	@Override
	public String getContentAsString() {
		// mResponse must already be set by doExecute; these getters return null when the response
		// has no body or reading it fails.
		HttpEntity entity = mResponse.getEntity();
		String result = null;
		if(entity != null) {
			try {
				result = EntityUtils.toString(mResponse.getEntity());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	@Override
	public InputStream getContentAsStream() {
		HttpEntity entity = mResponse.getEntity();
		InputStream instream = null;
		if(entity != null) {
			try {
				instream = entity.getContent();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return instream;
	}
	
	public void setParams(Map<String, String> params) {
		this.mParams = params;
	}
	
	protected String addParamsToURL(String url) {
		if(mParams == null || mParams.size() == 0) {
			return url;
		}
		
		if(!url.endsWith("?")) {
			url+="?";
		}
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();
        // Pair order follows the map's key iteration order.
        for(String parameter : mParams.keySet()) {
        	params.add(new BasicNameValuePair(parameter, mParams.get(parameter)));
        }
		// Form-encodes in UTF-8 and joins with "&", so {q: "a b", n: "1"} gives "q=a+b&n=1".
		String paramString = URLEncodedUtils.format(params, "utf-8");
		return url + paramString;
	}
	
	// Copies the given cookies into the WebView cookie store for both schemes of the secure host.
	protected void setCookies(List<Cookie> cookies) {

		if (!cookies.isEmpty()) {
	        
	        CookieManager cookieManager = CookieManager.getInstance();

	        // English locale keeps day and month names in the cookie "expires" format whatever the
	        // device locale; GMT matches the suffix appended below.
	        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.ENGLISH);
	        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	        
	        for (int i = 0; i < cookies.size(); i++) {
	        	
	            Cookie cookie = cookies.get(i);
	    	
	            // Cookies with no expiry date get no expires attribute and so stay session
	            // cookies.
	            String expirePart = (cookie.getExpiryDate() == null) ? "" : "; expires=" + sdf.format(cookie.getExpiryDate()) + " GMT";
	            
	            String securePart = cookie.isSecure() ? "; secure" : "";
	            
	            String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() + expirePart + securePart;
	            cookieManager.setCookie("https://sec.storefront.example", cookieString);
	            cookieManager.setCookie("http://sec.storefront.example", cookieString);
	        }
		}
        // Flushes the cookie store even when the list was empty; CookieSyncManager must have been
        // created beforehand or getInstance throws.
        CookieSyncManager.getInstance().sync();
    }
	
	@Override
	public void execute(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The listener is called on this worker thread, not on the caller's thread.
				NetworkAction.Code result = doExecute(url);
				if (mListener !=  null){
					mListener.onEndNetworkOperation(SingleNetworkAction.this, result);
				}
			}
		}).start();
	}

	/**
	 * Implementations perform the request, store the reply in mResponse and return its outcome
	 * code.
	 */
	protected abstract NetworkAction.Code doExecute(String url);
	
	@Override
	public String getOperationID() {
		return mOperationID;
	}
	
	@Override
	public void setEndNetworkOperationListener(
			EndNetworkActionListener listener) {
		mListener = listener;
	}

}
