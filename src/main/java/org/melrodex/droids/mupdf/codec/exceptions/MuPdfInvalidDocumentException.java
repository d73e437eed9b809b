/*
 * Checked exception that carries only a message string passed to Exception.
 */
package org.melrodex.droids.mupdf.codec.exceptions;

public class MuPdfInvalidDocumentException extends Exception {

	private static final long serialVersionUID = -1692666259980659079L;
	
	public MuPdfInvalidDocumentException(String message) {
		super(message);
	}
}
