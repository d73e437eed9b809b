/*
 * Checks a url string for emptiness and for whether java.net.URL accepts it, reporting any failure
 * to the callback.
 */
package com.evderio.ebookreader.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

import rx.functions.Action1;

public class UtilsUri {
    public static boolean isInvalidUrl(@Nullable String url, @NonNull Action1<Throwable> errorCallback) {
        if (TextUtils.isEmpty(url)) {
            errorCallback.call(new Throwable("url is null or empty"));
            return true;
        }

        try {
            new URL(url);
        } catch (Exception e) {
            errorCallback.call(e);
            return true;
        }
        return false;
    }
}
