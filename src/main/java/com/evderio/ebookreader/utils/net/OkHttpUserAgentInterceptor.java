/*
 * Rewrites each request passing through this OkHttp interceptor so that it carries one fixed
 * User-Agent, then hands it on down the chain.
 */
package com.evderio.ebookreader.utils.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sets the User-Agent header of every request to the given value.
 */
public class OkHttpUserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public OkHttpUserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already present instead of adding a second one.
        Request request = chain.request().newBuilder()
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
