/*
 * Unchecked IllegalStateException subtype with no message and no cause, so only its type tells it
 * apart.
 */
package com.evderio.ebookreader.readers.exceptions;

public class InvalidPluginDataException extends IllegalStateException {
    public InvalidPluginDataException() {
    }
}
