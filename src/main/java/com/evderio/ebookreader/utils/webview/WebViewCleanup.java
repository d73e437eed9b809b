/*
 * Tears a WebView down, first clearing by reflection a static config callback in
 * android.webkit.BrowserFrame that can keep a view alive. The constructor looks up that field and
 * WebView.onPause once. destroy then clears the field, stops loading, shows a blank page, removes
 * child views and pauses the view.
 */
package com.evderio.ebookreader.utils.webview;

import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class WebViewCleanup {
    // ------------------------- data

    private Field mConfigCallback;
    private Method mOnPause;

    // ------------------------- constructor

    public WebViewCleanup() {
        // If the field lookup fails, the onPause lookup is never reached. Both then stay null and
        // destroy skips both reflective steps.
        try {
            mConfigCallback = Class.forName("android.webkit.BrowserFrame").getDeclaredField(
                    "sConfigCallback");
            mConfigCallback.setAccessible(true);
            mOnPause = Class.forName("android.webkit.WebView").getMethod("onPause");
        } catch (ClassNotFoundException ex) {
            mConfigCallback = null;
            mOnPause = null;
        } catch (NoSuchFieldException e) {
            mConfigCallback = null;
        } catch (NoSuchMethodException e) {
            mOnPause = null;
        }
    }

    // ------------------------- public

    public void destroy(WebView view) {
        // clears the static BrowserFrame callback reference, then stops and empties the view
        try {
            if (mConfigCallback != null) {
                mConfigCallback.set(null, null);
            }
            view.stopLoading();
            view.loadUrl("about:blank");
            view.removeAllViews();
            if (mOnPause != null) {
                mOnPause.invoke(view);
            }
        } catch (Exception ex) {
        }
    }
}
