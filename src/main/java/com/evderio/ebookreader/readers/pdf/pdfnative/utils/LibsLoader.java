/*
 * Sets up MuPDF's fitz context and then loads the app's "pdf" native library, in that order.
 */
package com.evderio.ebookreader.readers.pdf.pdfnative.utils;

import android.content.Context;

import com.evderio.ebookreader.utils.NativeLibs;

public class LibsLoader {

    public static void loadPdf(Context context) {
        com.artifex.mupdf.fitz.Context.init();
        NativeLibs.loadLibrary(context, "pdf");
    }
}
