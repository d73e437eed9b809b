/*
 * Unchecked IllegalStateException subtype with the fixed message "book model" and no way to attach
 * a cause.
 */
package com.evderio.ebookreader.readers.exceptions;

public class InvalidPluginBookModelException extends IllegalStateException{

    public InvalidPluginBookModelException() {
        super("book model");
    }
}
