/*
 * Holds one url and cookie pair plus a callback so setCookieSafely can run later on another
 * thread, reporting true or false through that callback.
 */
package com.evderio.ebookreader.utils.net;

import android.webkit.ValueCallback;

final class SetCookieRunnable implements Runnable {
    private WebkitCookieManager manager;
    private String url, cookie;
    private ValueCallback callback;

    SetCookieRunnable(WebkitCookieManager manager, String url, String cookie, ValueCallback callback) {
        this.manager = manager;
        this.url = url;
        this.cookie = cookie;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.setCookieSafely(url,cookie, callback);
    }
}
