/*
 * Plain holder for a PDF document's title and author; the no-argument constructor leaves both
 * null.
 */
package com.evderio.ebookreader.readers.pdf.models;

public class PdfDocumentMetadata {
    public String author;
    public String title;

    public PdfDocumentMetadata() {
        super();
    }

    public PdfDocumentMetadata(String title, String author) {
        super();
        this.title = title;
        this.author = author;
    }
}
