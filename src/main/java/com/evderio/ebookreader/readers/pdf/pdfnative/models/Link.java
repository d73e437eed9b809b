/*
 * Plain holder for a link as native code returns it: bounds, a page number and raw bytes.
 */
package com.evderio.ebookreader.readers.pdf.pdfnative.models;

public class Link {
    public Bounds bounds;
    public int page;
    public byte[] bytes;

    public Link(Bounds bounds, int page, byte[] bytes) {
        this.bounds = bounds;
        this.page = page;
        this.bytes = bytes;
    }
}
