/*
 * Exposes the current Firebase instance ID token through one static call.
 */
package com.evderio.ebookreader.clouds;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseWrapper {
    public static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }
}
