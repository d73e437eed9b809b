/*
 * Checked IO failure for a bad book, with a flag telling callers whether the failure is
 * recoverable.
 */
package com.evderio.ebookreader.clouds;

import java.io.IOException;

public class InvalidBookException extends IOException {
    private final boolean recoverable;

    public InvalidBookException(boolean recoverable, String message) {
        super(message);
        this.recoverable = recoverable;
    }

    public boolean getRecoverable() {
        return this.recoverable;
    }
}
