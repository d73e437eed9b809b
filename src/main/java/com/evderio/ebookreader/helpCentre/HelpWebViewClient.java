package com.evderio.ebookreader.helpCentre;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.webview.InterceptingWebViewClient;

import java.util.Locale;

/**
 * Keeps navigation on bookshop hosts, sends other URLs to an external browser, and turns logout
 * links into an app sign-out.
 */
public class HelpWebViewClient extends InterceptingWebViewClient {
	public interface HelpListener extends InterceptingWebViewClient.Listener {
		void onSignOut();
	}

	private HelpListener listener;
	private Handler handler = new Handler(Looper.getMainLooper());

	public HelpWebViewClient(@NonNull HelpListener listener) {
		super(listener);
		this.listener = listener;
	}

	private boolean isLoginUrl(String url) {
		return url.toLowerCase(Locale.ENGLISH).contains("account/login");
	}

	private boolean isEbooksHost(Uri uri) {
		// valueOf turns a null host into "null" instead of throwing, so such URIs count as
		// external.
		String host = String.valueOf(uri.getHost()).toLowerCase(Locale.ENGLISH);
		// Only the store domain and its subdomains count as the store. The server the
		// store URLs are pointed at counts as the store too.
		return host.equals("bookshop.example") || host.endsWith(".bookshop.example") ||
				EbooksComUrls.isServerHost(uri.getHost());
	}

	private boolean isExternalUrl(String url) {
		Uri uri = Uri.parse(url);
		return !isEbooksHost(uri);
	}

	private boolean isLogoutUrl(String url) {
		return url.toLowerCase(Locale.ENGLISH).contains("/account/logout");
	}

	private void notifySignOut() {
		listener.onSignOut();
	}

	private boolean shouldBlockLogin(String url) {
		// Always false, so login URLs are never intercepted. Only the logout branch can intercept.
		return false;
	}

	private boolean handleExternalUrl(String url) {
		SLogBase.storeLog.debug("SWVC.processExternalBrowserUrl() url: "+url);

		boolean handled = isExternalUrl(url);
		if (handled) {
			listener.loadExternal(url);
		}
		return handled;
	}

	private boolean shouldInterceptUrl(String url) {
		return shouldInterceptLogin(url, url);
	}

	private boolean shouldInterceptLogin(String url, String oldUrl) {
		return (isLoginUrl(url) && shouldBlockLogin(oldUrl)) ||
				(isLogoutUrl(url) && scheduleSignOut());
	}

	private boolean scheduleSignOut() {
		// Posted to the main looper, so sign-out runs after shouldOverrideUrlLoading has returned.
		handler.post(this::notifySignOut);
		return true;
	}

	@Override
	protected boolean allowedUri(Uri uri) {
		// A null uri is rejected. Otherwise the scheme must be https or the host must be a store
		// host (isEbooksHost).
		return uri != null && (
				String.valueOf(uri.getScheme()).equalsIgnoreCase("https") ||
				isEbooksHost(uri));
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		SLogBase.storeLog.debug("SWVC.onPageStarted() url: "+url);
		// Non-store pages are handed off without calling onLoadStarted or super.
		if (!isEbooksHost(Uri.parse(url))) {
			// scripting often gets the browser in an unpredictable state;
			// Assume that if this is not a store URL, we probably can't
			// recover its state, so just leave it.
			openInExternalBrowser(view.getContext(), url);
			listener.onLoadExternal();
			return;
		}

		listener.onLoadStarted();
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		SLogBase.storeLog.debug("SWVC.onReceivedSslError() error: "+error.toString());
		super.onReceivedSslError(view, handler, error);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Logout is checked first, so a logout URL is consumed even when its host would count as
		// external.
		boolean intercepted = shouldInterceptUrl(url) || handleExternalUrl(url);
		SLogBase.storeLog.debug("SWVC.shouldOverrideUrlLoading() url: "+url+", result: "+intercepted);
		return intercepted;
	}
}
