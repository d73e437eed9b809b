/*
 * Stand-in for org.brickred.socialauth.android.SocialAuthAdapter (socialauth-android, which no
 * registry serves). Signing in to a social network is a service that is not rebuilt here: no
 * provider can be authorized, so authorize and updateStatus report an error to their listeners.
 */
package org.brickred.socialauth.android;

import android.content.Context;

public class SocialAuthAdapter {

    public enum Provider {
        FACEBOOK, TWITTER
    }

    private final DialogListener listener;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    public void addProvider(Provider provider, int logo) {
    }

    public void authorize(Context context, Provider provider) {
        listener.onError(new SocialAuthError("No sign-in to " + provider + " here",
                new UnsupportedOperationException(provider.name())));
    }

    public void updateStatus(String message, SocialAuthListener<Integer> listener, boolean shareAll) {
        listener.onError(new SocialAuthError("Not signed in", new IllegalStateException("not authorized")));
    }
}
