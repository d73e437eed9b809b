package com.evderio.ebookreader.readers.pdf.codec.exceptions;

import com.evderio.ebookreader.readers.pdf.exceptions.PdfException;

/**
 * This exceptions inform that the document can not be open
 *
 */
public class PdfInvalidDocumentException extends PdfException {
	/**
	 * Carries only a message; no underlying cause is chained through this constructor.
	 */
	private static final long serialVersionUID = -1692666259980659079L;

	public PdfInvalidDocumentException(String description) {
		super(description);
	}

}
