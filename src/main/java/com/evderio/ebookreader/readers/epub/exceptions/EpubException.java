/*
 * A memberless ReaderException subtype that BookNotPaginatedException extends.
 */
package com.evderio.ebookreader.readers.epub.exceptions;

import com.evderio.ebookreader.readers.exceptions.ReaderException;

public class EpubException extends ReaderException {
}
