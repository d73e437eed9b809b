/*
 * Stand-in for org.brickred.socialauth.android.SocialAuthListener (socialauth-android, which no
 * registry serves): the outcome of a call made for a signed-in provider.
 */
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T result);

    void onError(SocialAuthError error);
}
