package com.evderio.ebookreader.readers.pdf.models;

/**
 * A point in page coordinates.
 */
public class PdfPoint {
    public float x;
    public float y;

    public PdfPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
