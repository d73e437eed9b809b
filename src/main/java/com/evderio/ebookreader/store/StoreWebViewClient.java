/*
 * Steers store WebView navigation. shouldOverrideUrlLoading first checks for login and logout
 * paths, which are reported to the listener through the main looper, then hands off-domain or
 * allowed-prefix URLs to the listener's loadExternal. onPageStarted is a second gate that opens
 * any page outside the evderio.com family in an external browser instead of loading it. Domain
 * checks lowercase the host and accept the exact domain, its subdomains or the configured server
 * host.
 */
package com.evderio.ebookreader.store;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.webview.InterceptingWebViewClient;

import java.util.Arrays;
import java.util.Locale;

import java8.util.stream.StreamSupport;

public class StoreWebViewClient extends InterceptingWebViewClient {
    public interface StoreListener extends InterceptingWebViewClient.Listener {
        void onLogout();

        void onLoginRequired(String redirectPathAfterLogin);
    }

    /**
     * Same object passed to the superclass, kept here typed as StoreListener for the login and
     * logout callbacks.
     */
    private StoreListener listener;
    /**
     * Posts listener callbacks to the main looper, so they run after the current WebView callback
     * returns.
     */
    private Handler uiHandler;

    public StoreWebViewClient(@NonNull StoreListener listener) {
        super(listener);
        uiHandler = new Handler(Looper.getMainLooper());
        this.listener = listener;
    }

    private boolean isLoginUrl(String url) {
        return url.toLowerCase(Locale.ENGLISH).contains("account/login");
    }

    private boolean isEbooksHost(Uri url) {
        return isEbooksDomain(url.getHost());
    }

    /**
     * Exact domain or a subdomain only. "notebooks.com" fails because the leading dot is required.
     * The server the store URLs are pointed at counts as the store too.
     */
    private static boolean isEbooksDomain(String host) {
        if (host == null) {
            return false;
        }
        String lowerHost = host.toLowerCase(Locale.ENGLISH);
        return lowerHost.equals("evderio.com") || lowerHost.endsWith(".evderio.com")
                || EbooksComUrls.isServerHost(host);
    }

    private boolean isExternalUrl(String url) {
        Uri uri = Uri.parse(url);
        return !isEbooksHost(uri) || isAllowedExternalPrefix(uri);
    }

    private boolean isLogoutUrl(String url) {
        return url.toLowerCase(Locale.ENGLISH).contains("/account/logout");
    }

    private void notifyLoginUrl(String redirectPathAfterLogin) {
        listener.onLoginRequired(redirectPathAfterLogin);
    }

    private void notifyLogout() {
        listener.onLogout();
    }

    private static boolean uriStartsWith(Uri uri, String prefix) {
        return uri.toString().startsWith(prefix);
    }

    /**
     * With the store feature off this returns false, so a login URL falls through to the logout
     * and external checks instead of being consumed.
     */
    private boolean handleLoginUrl(String redirectPathAfterLogin) {
        if (!FeatureFlags.Store.showStore)
            return false;
        uiHandler.post(() -> notifyLoginUrl(redirectPathAfterLogin));
        return true;
    }

    private boolean processExternalBrowserUrl(String url) {
        SLogBase.storeLog.debug("SWVC.processExternalBrowserUrl() url: " + url);
        if (isExternalUrl(url)) {
            listener.loadExternal(url);
            return true;
        }
        return false;
    }

    private boolean handleUrl(String url) {
        // Passes the full URL as the post-login redirect path.
        return handleUrlWithCallback(url, url);
    }

    private boolean handleUrlWithCallback(String url, String redirectPathAfterLogin) {
        // Login is tested before logout, and postLogout always returns true, so any logout URL is
        // consumed.
        return (isLoginUrl(url) && handleLoginUrl(redirectPathAfterLogin)) ||
                (isLogoutUrl(url) && postLogout());
    }

    private boolean postLogout() {
        uiHandler.post(() -> notifyLogout());
        return true;
    }

    private boolean isAllowedExternalPrefix(Uri uri) {
        return StreamSupport.stream(Arrays.asList(
                "https://pi.evderio.com/",
                "https://support.evderio.com/hc/",
                "https://about.evderio.com/"))
                .anyMatch(prefix -> uriStartsWith(uri, prefix));
    }

    // allow https URIs or hosts within ebooks.com
    @Override
    protected boolean allowedUri(Uri uri) {
        // String.valueOf turns a null scheme into "null", so scheme-less URIs pass only through
        // the evderio.com host check.
        return uri != null &&
                (String.valueOf(uri.getScheme()).equalsIgnoreCase("https") ||
                        isEbooksDomain(uri.getHost()));
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        SLogBase.storeLog.debug("SWVC.onPageStarted() url: " + url);
        Uri uri = Uri.parse(url);
        // Pages outside the evderio.com family never reach the superclass; the listener learns of
        // the hand-off through onLoadExternal.
        if (!isEbooksHost(uri)) {
            openInExternalBrowser(view.getContext(), url);
            listener.onLoadExternal();
        } else {
            listener.onLoadStarted();
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        SLogBase.storeLog.debug("SWVC.onReceivedSslError() error: " + error.toString());
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL itself; false lets it load in
        // place.
        boolean isOverride = handleUrl(url) || processExternalBrowserUrl(url);
        SLogBase.storeLog.debug("SWVC.shouldOverrideUrlLoading() url: " + url + ", result: " + isOverride);
        return isOverride;
    }
}
