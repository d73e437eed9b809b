/*
 * Callbacks that the sign-in fragments use to drive the host activity: navigation action, screen
 * switches, the progress overlay and finishing with success.
 */
package com.evderio.ebookreader.backend;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

public interface EbooksComFragmentsListener {
    void finishWithSuccess();

    void showRegistration();

    void showRecoverPassword();

    void showProgress(@StringRes int text);

    void setProgressMessage(@StringRes int resId);

    void onProgressDone();

    void setNavigationAction(@DrawableRes int resId, Runnable action);

}
