/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.android.AndroidDrawDevice (a native renderer that no
 * registry here serves): the Bitmap that Page.run draws into.
 */
package com.artifex.mupdf.fitz.android;

import android.graphics.Bitmap;

public class AndroidDrawDevice {
    private final Bitmap bitmap;

    public AndroidDrawDevice(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Copies a picture of the bitmap's size, in ARGB ints row by row, into the bitmap.
     */
    public void drawPixels(int[] argb) {
        bitmap.setPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    /**
     * The bitmap is the caller's: the stand-in has nothing to flush or free.
     */
    public void close() {
    }

    public void destroy() {
    }
}
