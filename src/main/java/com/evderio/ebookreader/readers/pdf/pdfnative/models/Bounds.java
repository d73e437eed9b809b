package com.evderio.ebookreader.readers.pdf.pdfnative.models;

/**
 * Area of a link on its page, in page coordinates.
 */
public class Bounds {
    public float left;
    public float top;
    public float right;
    public float bottom;
}
