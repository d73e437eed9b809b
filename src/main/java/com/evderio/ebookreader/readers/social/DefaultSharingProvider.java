package com.evderio.ebookreader.readers.social;

import android.content.Intent;

/**
 * The sharing flow is inherited unchanged. Only the result hook is added.
 */
public class DefaultSharingProvider extends SocialSharingAndroidProvider {

    /**
     * Results from the share chooser are deliberately ignored.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // No special handling for default provider. Do nothing.
    }

}
