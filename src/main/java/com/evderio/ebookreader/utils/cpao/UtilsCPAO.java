/*
 * Reads the optional limit query parameter of a URI, giving null when it is absent.
 */
package com.evderio.ebookreader.utils.cpao;

import android.net.Uri;

public final class UtilsCPAO {
    public static String getLimit(Uri uri) {
        return uri.getQueryParameter("limit");
    }

    private UtilsCPAO() { /* prevent instantiation */ }
}
