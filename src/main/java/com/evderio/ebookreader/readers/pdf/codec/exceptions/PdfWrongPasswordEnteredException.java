package com.evderio.ebookreader.readers.pdf.codec.exceptions;

import com.evderio.ebookreader.readers.pdf.exceptions.PdfException;

/**
 * This exceptions informs the user an invalid password is entered
 *
 */
public class PdfWrongPasswordEnteredException extends PdfException {
	private static final long serialVersionUID = -6645484784285114101L;

	/**
	 * Kept distinct from PdfPasswordRequiredException so a caller can catch a rejected password on
	 * its own.
	 */
	public PdfWrongPasswordEnteredException(String description) {
		super(description);
	}

}
