/*
 * Gathers string helpers for formatting, joining, file names, byte sizes, dates, URL encoding and
 * digests. Number and date formatting is pinned to Locale.US, and URL and digest work to UTF-8.
 * Several methods only forward to another one under a second name.
 */
package com.evderio.ebookreader.utils;

import android.util.Patterns;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import rx.functions.Func1;

/**
 * String helpers. Formatting uses Locale.US, so numbers in logs, SQL and URLs never depend on the
 * device language.
 */
public final class UtilsString {

    /**
     * Units step by 1024; TB is the last, so anything larger stays in TB with a value of 1024 or
     * more.
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }

    /**
     * Joins the parts with no separator; null parts are skipped.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part != null) {
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static String join(String[] parts) {
        return concat(parts);
    }

    public static String join(Object[] parts, char separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // append(Object) writes a null element as "null", whereas concat leaves null parts
            // out.
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static <T> String join(Iterable<T> items, Func1<T, String> toText, String separator) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T item : items) {
            if (!first) {
                sb.append(separator);
            }
            first = false;
            // toText runs once per item, in iteration order; the separator goes only between
            // items, so an empty iterable gives an empty result.
            sb.append(toText.call(item));
        }
        return sb.toString();
    }

    public static String stackTraceToString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Keeps letters, digits, '.', '-' and '_'; every other character becomes '_'. For example
     * "http://host/b 1.epub" gives "http___host_b_1.epub".
     */
    public static String toFileName(String text) {
        // The class lists ASCII letters only, so accented or other non-ASCII letters also become
        // '_'.
        return text.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String toFileName(long id) {
        return toFileName(String.valueOf(id));
    }

    public static String toSafeFileName(String text) {
        return toFileName(text);
    }

    /**
     * Sizes under 1024 bytes are shown in bytes, larger ones with one decimal in the largest unit
     * below 1024, e.g. 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        // Negative sizes are below 1024 as well, so they print in bytes; e.g. -5 gives "-5 B".
        if (bytes < 1024) {
            return bytes + " " + SIZE_UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        // 1536 is divided once, giving 1.5 in KB; 5368709120 is divided three times, giving 5.0 in
        // GB.
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return format("%.1f %s", value, SIZE_UNITS[unit]);
    }

    public static String formatSize(long bytes) {
        return formatBytes(bytes);
    }

    public static String formatFileSize(long bytes) {
        return formatBytes(bytes);
    }

    public static String convertDateToString(Date date, String pattern) {
        return formatDate(date, pattern);
    }

    public static String convertDateToString(long time, String pattern) {
        return formatDate(new Date(time), pattern);
    }

    /**
     * Reads the bytes as Windows-1252 text.
     */
    public static String decodeFromCp1252(byte[] bytes) {
        return new String(bytes, Charset.forName("windows-1252"));
    }

    public static String formatDate(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call, so calls on different threads share no
        // formatter state; it formats in the default time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Returns null when the text does not match the pattern.
     */
    public static Date parseDate(String text, String pattern) {
        try {
            // parse(String) reads from the start of the text and need not use all of it, so text
            // with extra trailing characters can still give a date.
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String urlEncode(String text) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+' rather than %20.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch exists only because the
            // checked exception has to be handled.
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * URL-encodes an e-mail address, or returns null when the text is not one.
     */
    public static String encodeEmail(String email) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return null;
        }
        return urlEncode(email.trim());
    }

    public static String hash(String text) {
        return hash(text, "MD5");
    }

    /**
     * Lower-case hex digest of the UTF-8 bytes of text.
     */
    public static String hash(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff"; %02x pads to
                // two digits, e.g. 10 as "0a".
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name comes out as an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    private UtilsString() {
    }
}
