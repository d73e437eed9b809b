/*
 * Lets OkHttp share cookies with WebView by backing its CookieJar with the platform CookieManager.
 * Cookies for a request are read from the WebView store and parsed. Cookies from a response are
 * written back to it, with the current year in their text bumped by one. If the manager could not
 * be obtained, loading yields no cookies and saving drops them.
 */
package com.evderio.ebookreader.utils.webview;

import android.content.Context;
import android.webkit.CookieManager;

import com.evderio.ebookreader.utils.SLogBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public final class WebviewCookieHandler implements CookieJar {

    private Calendar calendar;
    private CookieManager webviewCookieManager;

    public WebviewCookieHandler(Context context) {
        try {
            // getInstance can throw when the WebView system is unavailable; the field then stays
            // null and both cookie methods fall back.
            webviewCookieManager = CookieManager.getInstance();
        } catch (Throwable throwable) {
            SLogBase.rootLog.warnThrowableMessage(throwable, "CookieManager not initialized");
        }
        // Captured once, so the year used is the one at construction.
        calendar = Calendar.getInstance();
    }

    public static void clear(){
        CookieManager.getInstance().removeAllCookie();
    }

    private int getCurrentYear(Calendar calendar){
        return calendar.get(Calendar.YEAR);
    }
    private String prolongExpirationDateOfCookie(String cookie, Calendar calendar){
        int currentYear = getCurrentYear(calendar);
        // Every occurrence is replaced, wherever it appears. In year Y, any "Y" in the name, value
        // or expiry becomes Y+1.
        if(cookie.contains(String.valueOf(currentYear))){
            cookie = cookie.replace(String.valueOf(currentYear), String.valueOf(currentYear + 1));
        }
        return cookie;
    }

    // ------------------------- CookieJar methods

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        if(webviewCookieManager != null) {
            String urlString = url.toString();
            String cookieString = webviewCookieManager.getCookie(urlString);
            // (null) for empty cookie
            if (cookieString != null && !cookieString.isEmpty()) {
                // The manager returns "name=value" pairs joined by ";". A pair that Cookie.parse
                // rejects is dropped.
                String[] cookieHeaders = cookieString.split(";");
                List<Cookie> cookies = new ArrayList<Cookie>(cookieHeaders.length);
                for (String header : cookieHeaders) {
                    Cookie cookie = Cookie.parse(url, header);
                    if (cookie != null) {
                        cookies.add(cookie);
                    }
                }
                return cookies;
            }
        }

        return Collections.emptyList();
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        String urlString = url.toString();
        for(Cookie c : cookies) {
            final String cookieString = prolongExpirationDateOfCookie(c.toString(), calendar);
            SLogBase.rootLog.debug("WebviewCookieHandler.saveFromResponse() url: " + urlString);
            if (webviewCookieManager != null) {
                webviewCookieManager.setCookie(urlString, cookieString);
            }
        }
    }
}
