/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.StructuredText: the text of one page as blocks of
 * lines of spans of characters, each character with its box in page space. Page fills it from
 * Apache PDFBox's text extraction.
 */
package com.artifex.mupdf.fitz;

public class StructuredText {
    private final TextBlock[] blocks;

    StructuredText(TextBlock[] blocks) {
        this.blocks = blocks;
    }

    public TextBlock[] getBlocks() {
        return blocks;
    }

    /**
     * The blocks are plain Java objects: the stand-in has nothing to free.
     */
    public void destroy() {
    }

    public static class TextBlock {
        public TextLine[] lines;
    }

    public static class TextLine {
        public TextSpan[] spans;
    }

    public static class TextSpan {
        public TextChar[] chars;
    }

    public static class TextChar {
        public int c;
        public Rect bbox;
    }
}
