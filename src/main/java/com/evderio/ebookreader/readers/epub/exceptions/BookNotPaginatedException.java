/*
 * A memberless EpubException subtype, told apart only by its type when caught.
 */
package com.evderio.ebookreader.readers.epub.exceptions;

public class BookNotPaginatedException extends EpubException {
}
