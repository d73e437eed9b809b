/*
 * Defers clearing every cookie to whichever thread runs it, passing the stored callback to the
 * manager's removeAllCookiesNow.
 */
package com.evderio.ebookreader.utils.net;

import android.webkit.ValueCallback;

final class RemoveAllCookiesRunnable implements Runnable {
    private WebkitCookieManager manager;
    private ValueCallback callback;

    RemoveAllCookiesRunnable(WebkitCookieManager manager, ValueCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void run() {
        manager.removeAllCookiesNow(callback);
    }
}
