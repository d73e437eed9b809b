/*
 * Turns a raw text response into a LaunchUser, treating the whole non-empty string as the name
 * unless it contains a multiple-users or no-user marker.
 */
package com.evderio.ebookreader.startup.models;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class LaunchUserResponseParser {

    /**
     * The match is a case-insensitive substring test, so a response like "No-User-Found: id" is
     * rejected too.
     */
    private static boolean isValidResponse(String response) {
        boolean result = true;
        String lowerResponse = response.toLowerCase();
        if (lowerResponse.contains("multiple-users-found".toLowerCase())) {
            result = false;
        }

        if (lowerResponse.contains("no-user-found")){
            result = false;
        }
        return result;
    }




    @Nullable
    public static LaunchUser parse(String launchUserRawResponse){

        // Covers both null and the empty string, before toLowerCase could be called on null.
        if (TextUtils.isEmpty(launchUserRawResponse)){
            return null;
        }

        LaunchUser launchUser = null;
        if (isValidResponse(launchUserRawResponse)){
            launchUser = new LaunchUser(launchUserRawResponse);
        }

        return launchUser;
    }


}
