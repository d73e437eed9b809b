/*
 * Stand-in for FBReader's org.geometerplus.android.fbreader.BookmarkEditActivity, its screen for
 * editing a bookmark. FBReader's screens are not rebuilt: this one shows nothing and closes,
 * giving RESULT_CANCELED (nothing edited).
 */
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.os.Bundle;

public class BookmarkEditActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
