/*
 * Checks whether a string parses as a java.net.URL, reporting any failure to the given callback
 * before returning true.
 */
package com.evderio.ebookreader.utils;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

import rx.functions.Action1;

public class UrilsUri {

    public static boolean isMalformedUrl(@Nullable String url, @NonNull final Action1<Throwable> onFail) {
        boolean isMalformedUrl = false;
        // Null or empty input fails early, so onFail runs at most once per check.
        if (TextUtils.isEmpty(url)) {
            onFail.call(new Throwable("url is null or empty"));
            return true;
        }
        try {
            new URL(url);
        } catch (Exception e) {
            onFail.call(e);
            isMalformedUrl = true;
        }
        return isMalformedUrl;
    }
}
