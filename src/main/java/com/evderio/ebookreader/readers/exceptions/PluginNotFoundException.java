/*
 * Unchecked IllegalStateException whose only constructor sets a fixed message saying no reader
 * plugin handles the book's format.
 */
package com.evderio.ebookreader.readers.exceptions;

public class PluginNotFoundException extends IllegalStateException {
    public PluginNotFoundException() {
        super("Reader plugin for this book format is not found");
    }
}
