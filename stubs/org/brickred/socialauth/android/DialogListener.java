/*
 * Stand-in for org.brickred.socialauth.android.DialogListener (socialauth-android, which no
 * registry serves): the outcome of an authorization.
 */
package org.brickred.socialauth.android;

import android.os.Bundle;

public interface DialogListener {
    void onComplete(Bundle values);

    void onError(SocialAuthError error);

    void onCancel();

    void onBack();
}
