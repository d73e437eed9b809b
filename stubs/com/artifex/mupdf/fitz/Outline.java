/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Outline: one outline entry with its 0-based target
 * page (-1 when it has none) and its children (null when it has none).
 */
package com.artifex.mupdf.fitz;

public class Outline {
    public String title;
    public int page;
    public Outline[] down;
}
