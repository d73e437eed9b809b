package biz.valnonix.epub3reader.utils;

import android.content.Context;
import android.util.Log;

import com.evderio.ebookreader.utils.SLogBase;
import com.google.firebase.FirebaseApp;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Logger of the reader library. v and m trace under a numeric code (verbose and debug);
 * c also goes to the crash log, and cinit, cuser and cvar set up that log.
 */
public final class ELog {

    private static final String TAG = "ELog";

    private ELog() {
    }

    public static void v(int code, String format, Object... args) {
        Log.v(TAG, code + ": " + format(format, args));
    }

    public static void m(int code, String format, Object... args) {
        Log.d(TAG, code + ": " + format(format, args));
    }

    public static void c(String tag, String format, Object... args) {
        String message = format(format, args);
        Log.i(TAG, tag + ": " + message);
        SLogBase.log(tag, message);
    }

    public static void cinit(Context context) {
        FirebaseApp.initializeApp(context);
    }

    public static void cuser(String userId) {
        SLogBase.setUserId(userId);
    }

    public static void cvar(String key, String value) {
        SLogBase.setString(key, value);
    }

    public static void cvar(String key, long value) {
        SLogBase.setLong(key, value);
    }

    /**
     * A format that does not fit its arguments is logged as it is, followed by them, so that
     * logging never breaks the caller.
     */
    private static String format(String format, Object... args) {
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(Locale.US, format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
