/*
 * Defers removal of session cookies to whichever thread runs it, passing the stored callback on to
 * removeSessionCookiesNow, which then reports true.
 */
package com.evderio.ebookreader.utils.net;

import android.webkit.ValueCallback;

final class RemoveSessionCookiesRunnable implements Runnable {
    private WebkitCookieManager manager;
    private ValueCallback callback;

    RemoveSessionCookiesRunnable(WebkitCookieManager manager, ValueCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.removeSessionCookiesNow(callback);
    }
}
