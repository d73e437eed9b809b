package com.evderio.ebookreader.readers.pdf.models;

/**
 * The six values a, b, c, d, e, f of an affine page transform: x' = a*x + c*y + e and
 * y' = b*x + d*y + f.
 */
public class PageMatrix {
    public final float a;
    public final float b;
    public final float c;
    public final float d;
    public final float e;
    public final float f;

    public PageMatrix(float a, float b, float c, float d, float e, float f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
