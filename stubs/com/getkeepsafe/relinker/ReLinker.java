/*
 * Stand-in for ReLinker (com.getkeepsafe.relinker). In this project ReLinker only loads SQLCipher's
 * Android native library (libsqlcipher.so), which cannot be loaded here; the SQLCipher stand-in in
 * stubs/net/zetetic hands on to android.database.sqlite instead, so there is nothing to load and
 * this call does nothing.
 */
package com.getkeepsafe.relinker;

import android.content.Context;

public class ReLinker {
    private ReLinker() {
    }

    public static void loadLibrary(Context context, String library) {
    }
}
