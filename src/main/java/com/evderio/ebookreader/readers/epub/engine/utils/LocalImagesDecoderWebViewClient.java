/*
 * Routes the WebView's resource requests through a LocalImageResourceInterceptor.
 */
package com.evderio.ebookreader.readers.epub.engine.utils;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evderio.ebookreader.readers.epub.engine.LocalImageResourceInterceptor;

public class LocalImagesDecoderWebViewClient extends WebViewClient {
	private LocalImageResourceInterceptor interceptor = new LocalImageResourceInterceptor();

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The URL-only overload goes to the interceptor's image lookup by URL.
		return interceptor.loadImageResponse(url);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		// The request overload hands the whole request to the interceptor, whose response is
		// returned as is.
		return interceptor.shouldInterceptRequest(request);
	}
}
