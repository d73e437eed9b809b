/*
 * Registers and unregisters a JavaScript bridge object on a WebView under one fixed name, so page
 * scripts reach it by that name and remove needs only the WebView, not the object.
 */
package com.evderio.ebookreader.readers.epub.engine;

import android.annotation.SuppressLint;
import android.webkit.WebView;

public abstract class BaseJSInterface {
    public static final String JSINTERFACE_NAME = "JSInterface";

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public static void inject(WebView webView, BaseJSInterface jsInterface) {
        webView.addJavascriptInterface(jsInterface, JSINTERFACE_NAME);
    }

    public static void remove(WebView webView) {
        webView.removeJavascriptInterface(JSINTERFACE_NAME);
    }

}
