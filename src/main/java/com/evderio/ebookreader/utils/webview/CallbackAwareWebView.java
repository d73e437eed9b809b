package com.evderio.ebookreader.utils.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class CallbackAwareWebView extends WebView {

    private static final boolean JS_CALLBACK_SUPPORTED = true;

    private static final String JS_SCHEME = "callback://";

    private static final int GROUP_ID = 1;
    private static final int GROUP_TYPE = 2;
    private static final int GROUP_RESULT = 3;

    /**
     * Matches "<digits>/<0 or 1>/<rest>". Because "." stops at line breaks, a result must be
     * URL-encoded to carry one.
     */
    private static final Pattern JS_PATTERN = Pattern.compile("(\\d+)/([01])/(.*)");

    private WebViewClient mWebViewClient = null;
    /**
     * Keyed by the decimal id as text; an entry is removed once it has been answered.
     */
    private Map<String, Callback> mCallbacks = new HashMap<String, Callback>();

    public CallbackAwareWebView(Context context) {
        super(context);
        this.init();
    }

    public CallbackAwareWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public CallbackAwareWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    private void init() {
    }

    private static String decode(String encoded) {
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private void processResponse(String response) {
        Matcher matcher = JS_PATTERN.matcher(response);

        // A response that does not fit the pattern, or whose id has no entry, is ignored.
        if(matcher.matches()) {
            String id = matcher.group(GROUP_ID);

            Callback callback = mCallbacks.get(id);

            if(callback != null) {

                // Example: "42/1/hello%20world" gives id "42", flag "1" and result "hello world",
                // so onSuccess("hello world") runs.
                String result = decode(matcher.group(GROUP_RESULT));

                if(matcher.group(GROUP_TYPE).equals("1")) {
                    callback.onSuccess(result);
                } else {
                    callback.onError(result);
                }

                // Removed after the call, so a second response with the same id finds no entry and
                // is dropped.
                mCallbacks.remove(id);
            }
        }
    }

    private WebViewClient getActualWebViewClient() {
        return mWebViewClient;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        mWebViewClient = client;
        // The wrapper, not the caller's client, is registered with the WebView. Passing null still
        // installs the wrapper, which then handles callback URLs alone.
        super.setWebViewClient(new WebViewCallbackClient());
    }

    private class WebViewCallbackClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            if(view instanceof CallbackAwareWebView) {
                if(url.startsWith(JS_SCHEME)) {

                    CallbackAwareWebView cview = (CallbackAwareWebView)view;

                    processResponse(url.substring(JS_SCHEME.length()));

                    WebViewClient client = cview.getActualWebViewClient();

                    // The caller's client is still shown the callback URL, but the navigation is
                    // consumed whatever it answers.
                    if((client != null) && client.shouldOverrideUrlLoading(view, url)) {
                        return true;
                    }
                    return true;
                }
            }

            // Any other URL is the wrapped client's to claim; false lets the WebView load it.
            WebViewClient client = getActualWebViewClient();
            return (client != null) && client.shouldOverrideUrlLoading(view, url);
        }
    }

    public interface Callback {
        void onSuccess(String text);
        void onError(String text);
    }
}
