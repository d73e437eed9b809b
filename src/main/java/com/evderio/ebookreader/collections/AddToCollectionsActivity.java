/*
 * Hosts the add-to-collections fragment for a set of book ids carried in the book-ids extra. start
 * converts the id list to a long array and launches this activity from the caller. onCreate hands
 * that array to the fragment as arguments.
 */
package com.evderio.ebookreader.collections;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.ui.BaseActivity;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.UtilsCollections;

import java.util.List;

public class AddToCollectionsActivity extends BaseActivity {
    public static void start(Activity context, List<Long> bookIds) {
        long[] bookIdsArray = UtilsCollections.toLongArray(bookIds);

        Intent intent = new Intent(context.getApplicationContext(), AddToCollectionsActivity.class);
        intent.putExtra("book-ids", bookIdsArray);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_collections);

        commitFragment(
                R.id.fragment,
                AddToCollectionsFragment.class,
                AddToCollectionsFragment.createArgs(getIntent().getLongArrayExtra("book-ids")),
                false
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If a new intent for this running activity carries a notification type, it is forwarded
        // to MainActivity and this screen closes. Any other new intent leaves the original intent,
        // and therefore the original book ids, in place.
        if (UtilNotification.hasNotificationType(intent)) {
            MainActivity.startWithIntent(this, intent);
            finish();
        }
    }
}
