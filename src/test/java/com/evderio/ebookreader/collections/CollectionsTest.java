/*
 * Exercises the collections section of MainActivity under Robolectric. It covers creating,
 * renaming, dragging to reorder and deleting user collections, what the fixed collections contain,
 * and adding selected books to a collection through a separate chooser activity. Helpers find rows
 * by their title text among the RecyclerView's laid-out children, open a row's popup menu,
 * simulate a long-press drag with raw touch events, and read stored order values back through
 * CollectionsContract. Every helper uses the activity field, so each test assigns it first;
 * AppStart.settle runs after every test.
 */
package com.evderio.ebookreader.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.ui.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    /**
     * Holds the epub files the book tests create; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @After
    public void settle() {
        AppStart.settle();
    }

    /**
     * Returns an empty list while the collections list is off screen, so waits can poll it during
     * section switches without a null check.
     */
    private List<String> collections() {
        View recycler = activity.findViewById(R.id.collections_recycler);
        return recycler == null ? List.of() : AppStart.texts(recycler);
    }

    private void popup(String collection, int action) {
        RecyclerView recycler = activity.findViewById(R.id.collections_recycler);
        // Called before row, which searches only the children the RecyclerView currently holds.
        AppStart.texts(recycler);
        row(recycler, collection).findViewById(R.id.collection_popup).performClick();
        // The shadow hands back the most recently shown popup, and its listener is invoked
        // directly with the menu item for the given action id.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(action));
    }

    @Test
    public void createsRenamesReordersAndDeletesCollections() {
        activity = AppStart.toMain().get();
        activity.findViewById(R.id.collections).performClick();
        // Loans is one of the fixed collections, so seeing it shows that the list has loaded.
        AppStart.waitFor("collections", () -> collections().contains("Loans"));

        // Each create action opens a dialog that AppStart.answer fills in with the new name.
        shadowOf(activity).clickMenuItem(R.id.action_create);
        AppStart.answer("Favourites");
        shadowOf(activity).clickMenuItem(R.id.action_create);
        AppStart.answer("Travel");
        shadowOf(activity).clickMenuItem(R.id.action_create);
        AppStart.answer("Poems");
        AppStart.waitFor("created", () -> collections().containsAll(List.of("Favourites", "Travel", "Poems")));

        popup("Travel", R.id.collection_rename);
        AppStart.answer("Trips");
        AppStart.waitFor("renamed", () -> collections().contains("Trips") && !collections().contains("Travel"));

        // Trips passes Favourites and stops at the fixed rows; Loans, a fixed row, stays.
        drag("Trips", "Loans");
        // Loans is then dragged toward Poems. The expected list below shows it keeping its place
        // among the fixed rows.
        drag("Loans", "Poems");
        // Leaving and reopening the section reloads the list, so the wait checks the saved order
        // and not only what was drawn.
        activity.findViewById(R.id.bookshelf).performClick();
        AppStart.waitFor("bookshelf", () -> activity.findViewById(R.id.book_recycler) != null);
        activity.findViewById(R.id.collections).performClick();
        AppStart.waitFor("reordered", () -> collections().indexOf("Trips") >= 0
                && collections().indexOf("Trips") < collections().indexOf("Favourites"));
        // Fixed rows come first in a set order, followed by the user collections in their order.
        assertEquals(List.of("All my ebooks", "Bought from store.example", "Imported from this device", "Loans", "Trips", "Favourites", "Poems"), collections());
        // The user collections' stored values run 3, 4, 5 in display order.
        assertEquals(List.of("Trips:3", "Favourites:4", "Poems:5"), storedOrders());

        popup("Favourites", R.id.collection_delete);
        // Delete asks for confirmation first; positive presses the dialog's confirming button.
        AppStart.positive();
        AppStart.waitFor("deleted", () -> !collections().contains("Favourites"));
        assertEquals(List.of("All my ebooks", "Bought from store.example", "Imported from this device", "Loans", "Trips", "Poems"), collections());
    }

    /** The stored collections with their order values, in that order. */
    private List<String> storedOrders() {
        List<String> orders = new ArrayList<>();
        // loadInBackground runs the loader's query on this thread, and no loader manager owns the
        // cursor, so it is closed here.
        Cursor cursor = CollectionsContract.createCollectionsLoader(activity).loadInBackground();
        while (cursor.moveToNext()) {
            Collection collection = CollectionsContract.fromCursor(cursor);
            // The order value is read from the model's parentId field.
            orders.add(collection.name + ":" + collection.parentId);
        }
        cursor.close();
        return orders;
    }

    /** Long-presses the row of one collection and drags it onto the row of another. */
    private void drag(String from, String to) {
        RecyclerView recycler = activity.findViewById(R.id.collections_recycler);
        AppStart.texts(activity.getWindow().getDecorView());
        int[] at = new int[2];
        recycler.getLocationOnScreen(at);
        // Events go straight to the RecyclerView, so coordinates are in its own frame; x is its
        // horizontal middle.
        float x = recycler.getWidth() / 2f;
        float fromY = rowCenter(recycler, from);
        float toY = rowCenter(recycler, to);
        long down = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Holding past the long-press timeout, plus 100 ms, starts the drag before any move
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Moves in ten steps 20 ms apart so the drag sees gradual motion. For example, with fromY
        // 300 and toY 100, y runs 279, 259 and so on to 99, always one pixel less than the
        // straight line between the two.
        for (int step = 1; step <= 10; step++) {
            float y = fromY + (toY - fromY) * step / 10f - 1;
            recycler.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The release is at the target row's centre; the idle afterwards lets the resulting
        // reorder run.
        recycler.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, toY, 0));
        AppStart.idle();
    }

    private static float rowCenter(RecyclerView recycler, String title) {
        View row = row(recycler, title);
        // The row's centre in the RecyclerView's coordinates, halfway between its top and bottom.
        return (row.getTop() + row.getBottom()) / 2f;
    }

    /** The laid-out row of the collection. */
    private static View row(RecyclerView recycler, String title) {
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.collection_title)).getText().toString())) {
                return row;
            }
        }
        // Only laid-out children are searched, so a row scrolled out of view is reported as
        // missing.
        throw new AssertionError("no row " + title);
    }


    /**
     * Waits only for a non-empty shelf, so callers still wait for the exact titles they expect.
     */
    private void showCollection(String name) {
        activity.findViewById(R.id.collections).performClick();
        AppStart.waitFor("collections", () -> collections().contains(name));
        AppStart.click(activity.findViewById(R.id.collections_recycler), name);
        AppStart.waitFor("bookshelf", () -> !TestBooks.shelf(activity).isEmpty());
    }

    @Test
    public void predefinedCollectionsHoldStoreBooksDeviceBooksAndLoans() throws Exception {
        activity = AppStart.toMain().get();
        // The second epub gets a date argument that the test expects to place it in Loans; the
        // first gets null.
        TestBooks.pick(activity, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false),
                TestBooks.epub(folder.newFile("loan.epub"), "Borrowed Lines", "Cy Dale", "2090-01-01", false));

        showCollection("Loans");
        AppStart.waitFor("loans", () -> TestBooks.shelf(activity).contains("Borrowed Lines") && !TestBooks.shelf(activity).contains("The River Path"));
        // The Reading Room is expected to come from the signed-in store account, so it must appear
        // only in the store collection and in all ebooks.
        assertFalse(TestBooks.shelf(activity).contains("The Reading Room"));
        showCollection("Imported from this device");
        AppStart.waitFor("device books", () -> TestBooks.shelf(activity).containsAll(List.of("Borrowed Lines", "The River Path"))
                && !TestBooks.shelf(activity).contains("The Reading Room"));
        showCollection("Bought from store.example");
        AppStart.waitFor("store books", () -> TestBooks.shelf(activity).contains("The Reading Room") && !TestBooks.shelf(activity).contains("The River Path"));
        showCollection("All my ebooks");
        AppStart.waitFor("all books", () -> TestBooks.shelf(activity).containsAll(List.of("The Reading Room", "The River Path", "Borrowed Lines")));
    }

    @Test
    public void addsTheSelectedBooksToACollection() throws Exception {
        activity = AppStart.toMain().get();
        TestBooks.pick(activity, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false));
        activity.findViewById(R.id.collections).performClick();
        AppStart.waitFor("collections", () -> collections().contains("Loans"));
        shadowOf(activity).clickMenuItem(R.id.action_create);
        AppStart.answer("Favourites");
        activity.findViewById(R.id.bookshelf).performClick();
        AppStart.waitFor("bookshelf", () -> TestBooks.shelf(activity).contains("The River Path"));

        // Edit mode makes the next tap select the book instead of opening it.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        AppStart.click(activity.findViewById(R.id.book_recycler), "The River Path");
        ((Toolbar) activity.findViewById(R.id.toolbar_cab)).getMenu().performIdentifierAction(R.id.action_cab_add_to_collection, 0);
        // AppStart.next picks up the chooser activity that the add action started.
        AddToCollectionsActivity screen = AppStart.next(AddToCollectionsActivity.class, null).get();
        AppStart.waitFor("collections to choose", () -> AppStart.texts(screen.getWindow().getDecorView()).contains("Favourites"));
        AppStart.click(screen.findViewById(R.id.collections_recycler), "Favourites");
        shadowOf(screen).clickMenuItem(R.id.action_done);
        // Done finishing the chooser shows the choice was accepted before the collection is opened
        // to check it.
        assertTrue(screen.isFinishing());

        showCollection("Favourites");
        AppStart.waitFor("the collection's books", () -> TestBooks.shelf(activity).contains("The River Path") && !TestBooks.shelf(activity).contains("The Reading Room"));
    }
}
