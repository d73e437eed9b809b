/*
 * Unchecked exception that extends RuntimeException directly, not IllegalStateException. Its four
 * constructors pass the message and cause straight to the superclass, so it can wrap a lower-level
 * failure without a throws clause.
 */
package com.evderio.ebookreader.readers.exceptions;

public class ReaderException extends RuntimeException {

    public ReaderException() {
    }

    public ReaderException(String message) {
        super(message);
    }

    public ReaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public ReaderException(Throwable cause) {
        super(cause);
    }
}
