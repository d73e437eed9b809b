/*
 * Stand-in for org.brickred.socialauth.android.SocialAuthError (socialauth-android, which no
 * registry serves): an error with the exception that caused it.
 */
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {
    private final Exception innerException;

    public SocialAuthError(String message, Exception innerException) {
        super(message);
        this.innerException = innerException;
    }

    public Exception getInnerException() {
        return innerException;
    }
}
