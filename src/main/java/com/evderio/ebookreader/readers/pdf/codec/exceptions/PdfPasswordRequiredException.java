package com.evderio.ebookreader.readers.pdf.codec.exceptions;

import com.evderio.ebookreader.readers.pdf.exceptions.PdfException;

/**
 * This exceptions informs that the document requires a password
 *
 */
public class PdfPasswordRequiredException extends PdfException {
	private static final long serialVersionUID = 3864032980487465345L;

	/**
	 * This is separate from PdfWrongPasswordEnteredException so callers can tell a missing
	 * password from a rejected one.
	 */
	public PdfPasswordRequiredException(String description) {
		super(description);
	}

}
