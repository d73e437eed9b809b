/*
 * Runs JavaScript in a WebView after formatting the script, doing nothing for a null view.
 */
package com.evderio.ebookreader.utils;

import android.webkit.WebView;

public final class UtilsJS {

	private static boolean useEvaluateJavascript = true;

	public static void evaluateScript(WebView webView, String script, Object ...formatArgs) {
		if (webView != null) {
			script = UtilsString.format(script, formatArgs);
			if (useEvaluateJavascript) {
				try {
					webView.evaluateJavascript(script, null);
				} catch (IllegalStateException exc) {
					// The flag is static, so after one IllegalStateException every later call in
					// the process uses the javascript: URL fallback with the script wrapped in a
					// function.
					useEvaluateJavascript = false;
					webView.loadUrl("javascript:(function(){" + script + "})()");
				}
			} else {
				webView.loadUrl("javascript:(function(){" + script + "})()");
			}
		}
	}

    private UtilsJS() {

	}
}
