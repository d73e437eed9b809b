/*
 * Base exception for PDF reader errors. Each of the four constructors only passes its message
 * and/or cause on to ReaderException.
 */
package com.evderio.ebookreader.readers.pdf.exceptions;

import com.evderio.ebookreader.readers.exceptions.ReaderException;

/**
 * Base exception for errors of the PDF reader
 */
public class PdfException extends ReaderException {
	public PdfException() {
		super();
	}

	public PdfException(String s) {
		super(s);
	}

	public PdfException(String s, Throwable throwable) {
		super(s, throwable);
	}

	public PdfException(Throwable throwable) {
		super(throwable);
	}
}
