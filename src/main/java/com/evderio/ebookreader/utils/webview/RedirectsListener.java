/*
 * Watches OkHttp request and response pairs for one remembered URL and reports whether its
 * response came from a different URL. setOriginalUrl must be called first, since check ignores
 * every request until then and any request with another URL. With autoReset the URL is cleared
 * after the first match, so later matches are ignored until it is set again.
 */
package com.evderio.ebookreader.utils.webview;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import rx.functions.Action1;

public class RedirectsListener {

    private Action1<String> actionRedirected;
    private Action1<String> actionWithoutRedirection;
    private boolean autoReset;
    private String originalUrl;

    public RedirectsListener(Action1<String> wasRedirected, Action1<String> withoutRedirection, boolean autoReset){
        actionRedirected = wasRedirected;
        actionWithoutRedirection = withoutRedirection;
        this.autoReset = autoReset;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public void check(Request request, Response response){
        if (originalUrl != null && originalUrl.equals(request.urlString())){
            // response.request() is the last request after redirects were followed; for example,
            // original A ending at B calls actionRedirected with B.
            if(!request.urlString().equals(response.request().urlString())){
                actionRedirected.call(response.request().urlString());
            } else {
                actionWithoutRedirection.call(originalUrl);
            }
            if(autoReset)
                reset();
        }
    }

    public void reset(){
        originalUrl = null;
    }
}
