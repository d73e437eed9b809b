/*
 * Base WebViewClient that screens each request the WebView makes against the subclass's
 * allowedUri. Both shouldInterceptRequest overloads log the URL and pass its Uri to
 * preventLoadingOfUnallowedUrls. That method returns null to let the WebView load normally, or a
 * small empty HTML page to take the place of a rejected resource. When a page finishes, the
 * listener's onLoadFinished is called after the base handling.
 */
package com.evderio.ebookreader.utils.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.utils.ActivityUtils;
import com.evderio.ebookreader.utils.SLogBase;

import java.io.ByteArrayInputStream;

import org.jetbrains.annotations.Nullable;

public abstract class InterceptingWebViewClient extends WebViewClient {
    // ------------------------- data

    private static final String ERROR_PAGE = "" +
            "<!DOCTYPE html><html><head><title></title></head><body></body></html>";

    /**
     * Given at construction and called on every finished page, so it must not be null.
     */
    private final Listener mListener;

    // ------------------------- constructor

    public InterceptingWebViewClient(@NonNull Listener listener) {
        mListener = listener;
    }

    // ------------------------- private

    private WebResourceResponse composeErrorWebResourceResponse() {
        // Built anew for each rejection because an input stream is consumed as the WebView reads
        // it.
        return new WebResourceResponse(
                "text/html", "UTF-8",
                new ByteArrayInputStream(ERROR_PAGE.getBytes()));
    }

    @Nullable
    private WebResourceResponse preventLoadingOfUnallowedUrls(Uri url) {
        if (allowedUri(url)) {
            return null;
        } else {
            return composeErrorWebResourceResponse();
        }
    }

    // ------------------------- protected

    /**
     * open uri in external browser.
     */
    protected void openInExternalBrowser(Context context, String uri) {
        // ACTION_VIEW with the parsed URI lets the system pick an app for it; starting it is left
        // to ActivityUtils.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        ActivityUtils.startActivity(context, intent);
    }

    /**
     * check if given link is allowed to be opened by webview.
     * @param uri is not null
     */
    protected abstract boolean allowedUri(Uri uri);

    // ------------------------- events

    @Override
    public void onPageFinished(WebView view, String url) {
        SLogBase.storeLog.debug("IWVC.onPageFinished() url: " + url);
        super.onPageFinished(view, url);
        mListener.onLoadFinished();
    }

    @Nullable
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Older platform versions call this String overload; parsing to a Uri lets both overloads
        // share one check.
        SLogBase.storeLog.debug("IWVC.shouldInterceptRequest(W,S)" + "url: " + url);
        return preventLoadingOfUnallowedUrls(Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Nullable
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        SLogBase.storeLog.debug("IWVC.shouldInterceptRequest() url: " + request.getUrl());
        // Used from Lollipop on, where the request already carries a Uri.
        return preventLoadingOfUnallowedUrls(request.getUrl());
    }

    // ------------------------- listener

    public interface Listener {
        void onLoadFinished();

        void onLoadStarted();

        void onLoadExternal();

        void loadExternal(String url);
    }
}
