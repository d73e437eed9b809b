package com.jalvator.ebooks.ebookreader.model;

public class PdfDocumentMetadata {
	/** Author string from meta data or null. */
	public String author = null;

	/** Title string from meta data or null. */
	public String title = null;

	/**
	 * Leaves both title and author null.
	 */
	public PdfDocumentMetadata() {
		super();
	}

	public PdfDocumentMetadata(String title, String author) {
		this.title = title;
		this.author = author;
	}
}
