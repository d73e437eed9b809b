/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Link: a link area of a page, read by the stand-in of
 * the app's native "pdf" library (stubs/native/pdf.c). page is the target page of an internal link
 * (-1 for an external one), uri the target of an external link (null for an internal one).
 */
package com.artifex.mupdf.fitz;

public class Link {
    public final Rect bounds;
    public final int page;
    public final String uri;

    public Link(Rect bounds, int page, String uri) {
        this.bounds = bounds;
        this.page = page;
        this.uri = uri;
    }
}
