/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Context (a native renderer that no registry here
 * serves). The real init() loads MuPDF's JNI library; this stand-in is plain Java and has nothing
 * to load.
 */
package com.artifex.mupdf.fitz;

public class Context {

    public static void init() {
    }
}
