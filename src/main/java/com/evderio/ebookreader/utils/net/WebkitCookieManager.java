/*
 * Wraps the platform CookieManager singleton; its package-private methods set a cookie or clear
 * session or all cookies, then report the outcome to a ValueCallback. The runnables in this
 * package call them.
 */
package com.evderio.ebookreader.utils.net;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class WebkitCookieManager {
    private final CookieManager mMgr = CookieManager.getInstance();
    private final Executor mExecutor = Executors.newCachedThreadPool();

    /**
     * The constructor is private, so only code inside this class can create an instance.
     */
    private WebkitCookieManager() { }

    final void setCookieSafely(String url, String cookie, ValueCallback callback) {
        try {
            mMgr.setCookie(url, cookie);
            // Reached only when setCookie did not throw; any exception reports false instead.
            callback.onReceiveValue(true);
        }
        catch (Exception ignored)
        {
            callback.onReceiveValue(false);
        }
    }

    final void removeSessionCookiesNow(ValueCallback callback) {

        mMgr.removeSessionCookie();
        callback.onReceiveValue(true);
    }

    final void removeAllCookiesNow(ValueCallback callback) {
        mMgr.removeAllCookie();
        callback.onReceiveValue(true);
    }
}
