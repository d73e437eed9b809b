/*
 * Callback contract: called once when sharing starts, and again with a request code, a dialog tag
 * and optional data when it ends.
 */
package com.belnevo.ebookreader.social;

import android.content.Intent;

import com.belnevo.ebookreader.dialog.DialogFragmentTag;

public interface EpubSocialSharingListener {

    void onSharingStarted();
    void onSharingResult(int requestCode, DialogFragmentTag tag, Intent data);
}
