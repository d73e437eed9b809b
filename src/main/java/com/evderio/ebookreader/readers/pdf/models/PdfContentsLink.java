/*
 * Declares an empty class with no fields or methods.
 */
package com.evderio.ebookreader.readers.pdf.models;

public class PdfContentsLink {
}
