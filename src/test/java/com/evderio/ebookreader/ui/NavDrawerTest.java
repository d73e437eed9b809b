/*
 * Drives the main screen's navigation drawer as a user would: the toolbar's menu button opens it,
 * a drawer item is tapped, and the test checks which fragment fills the section container or which
 * activity was started. Store, help centre and the shop button start MainActivity again, so the
 * test hands that intent back through newIntent before checking. frames() advances the main looper
 * and the drawer's scroll so each slide finishes between steps. The back test checks the order:
 * drawer, then section, then bookshelf, then exit.
 */
package com.evderio.ebookreader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookshelf.BookshelfFragment;
import com.evderio.ebookreader.collections.CollectionsFragment;
import com.evderio.ebookreader.getbooks.DownloadsFragment;
import com.evderio.ebookreader.helpCentre.HelpCentreFragment;
import com.evderio.ebookreader.settings.SettingsActivity;
import com.evderio.ebookreader.store.StoreFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NavDrawerTest {

    /**
     * Set by each test through AppStart.toMain(); choose() and section() read the current activity
     * from it.
     */
    private ActivityController<MainActivity> main;

    @Test
    public void drawerOpensEachSection() {
        main = AppStart.toMain();
        // The bookshelf is the section shown at start.
        assertEquals(BookshelfFragment.class, section().getClass());

        choose(R.id.collections);
        assertEquals(CollectionsFragment.class, section().getClass());
        choose(R.id.downloads);
        assertEquals(DownloadsFragment.class, section().getClass());

        // Store, help centre and the shop button come back to the running MainActivity as a new intent.
        choose(R.id.section_store);
        // The tap only starts an intent; delivering it to the running controller and idling is
        // what swaps the section.
        main.newIntent(AppStart.started(MainActivity.class));
        AppStart.idle();
        assertEquals(StoreFragment.class, section().getClass());
        choose(R.id.help_center);
        main.newIntent(AppStart.started(MainActivity.class));
        AppStart.idle();
        assertEquals(HelpCentreFragment.class, section().getClass());
        choose(R.id.shop_button);
        main.newIntent(AppStart.started(MainActivity.class));
        AppStart.idle();
        assertEquals(StoreFragment.class, section().getClass());

        // Settings is an activity of its own, so only its start is checked.
        choose(R.id.section_settings);
        AppStart.started(SettingsActivity.class);

        choose(R.id.import_ebooks);
        // Importing starts the system document picker, limited to PDF and the two EPUB MIME types.
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertArrayEquals(new String[] {"application/pdf", "application/epub+zip", "application/epub+xml"},
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        choose(R.id.bookshelf);
        assertEquals(BookshelfFragment.class, section().getClass());
    }

    @Test
    public void backClosesTheDrawerThenReturnsToTheBookshelfThenLeaves() {
        main = AppStart.toMain();
        choose(R.id.downloads);
        NavDrawerFragment drawer = (NavDrawerFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawer.openDrawer();
        // Lets the opening slide finish, so back acts on a fully open drawer.
        frames();
        // The first back closes the drawer and leaves Downloads in place.
        main.get().onBackPressed();
        frames();
        assertFalse(drawer.isDrawerOpen());
        assertEquals(DownloadsFragment.class, section().getClass());
        // The second back returns to the bookshelf rather than leaving.
        main.get().onBackPressed();
        AppStart.idle();
        assertEquals(BookshelfFragment.class, section().getClass());
        assertFalse(main.get().isFinishing());
        // Only from the bookshelf does back finish the activity.
        main.get().onBackPressed();
        assertTrue(main.get().isFinishing());
    }

    /** Opens the drawer with the toolbar's menu button and taps the item. */
    private void choose(int item) {
        MainActivity activity = main.get();
        NavDrawerFragment drawer = (NavDrawerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // The button lives in the current section's own toolbar, so it is looked up again for each
        // choice.
        Toolbar toolbar = section().requireView().findViewById(R.id.toolbar);
        toolbar.getChildAt(navButton(toolbar)).performClick();
        frames();
        assertTrue(drawer.isDrawerOpen());
        // Searched in the whole activity, whose views include the drawer's items.
        activity.findViewById(item).performClick();
        frames();
        assertFalse(drawer.isDrawerOpen());
    }

    private static int navButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            // Without a navigation content description the first ImageButton child is taken; with
            // one, the child whose description matches it.
            if (toolbar.getNavigationContentDescription() == null ? child instanceof android.widget.ImageButton
                    : toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                return i;
            }
        }
        // Reached when no child qualifies, as when the section's toolbar shows no navigation
        // button.
        throw new AssertionError("no navigation button");
    }

    private Fragment section() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.section_container);
    }


    /** Runs the drawer's slide to its end, as the screen's frames would (Robolectric draws none). */
    private void frames() {
        View drawerLayout = main.get().findViewById(R.id.drawer_layout);
        // Five steps of 200 ms give the slide one second of looper time; computeScroll after each
        // step moves the drawer to where its scroller now is.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            drawerLayout.computeScroll();
        }
    }
}
