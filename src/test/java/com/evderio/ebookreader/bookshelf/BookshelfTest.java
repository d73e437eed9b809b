/*
 * Robolectric tests of the bookshelf on the main screen. Before each test the app is brought to
 * the main screen and an EPUB and a PDF are imported through the document picker. The shelf then
 * holds three books: those two and The Reading Room, which is already there. Each test drives the
 * screen as a user would (menu items, the search field, taps, select mode) and waits until the
 * titles shown by shelf() match. After each test AppStart.settle() runs.
 */
package com.evderio.ebookreader.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.TestBooks;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest {
    /**
     * The shelf's texts also hold authors and labels, so only these titles are counted. The list
     * includes the books that single tests import later, so those show up too.
     */
    private static final List<String> TITLES = Arrays.asList("The Reading Room", "The River Path", "Stone Letters", "Autumn Notes", "Old Loan");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainActivity activity;

    @After
    public void settle() {
        AppStart.settle();
    }

    @Before
    public void importTwoBooks() throws Exception {
        activity = AppStart.toMain().get();
        TestBooks.pick(activity, TestBooks.epub(folder.newFile("river.epub"), "The River Path", "Ann Cole", null, false));
        TestBooks.pick(activity, TestBooks.pdf(folder.newFile("stone.pdf"), "Stone Letters", "Ben Dorr", null));
        // The three are the two imports plus The Reading Room, which is on the shelf before any
        // import.
        AppStart.waitFor("imported books on the shelf", () -> shelf().size() == 3);
    }

    /** Titles on the shelf, in their order. */
    private List<String> shelf() {
        // A title may occur more than once among the shelf's texts; only its first occurrence is
        // kept, so the list follows the shelf's order with no repeats.
        List<String> titles = new ArrayList<>();
        for (String text : TestBooks.shelf(activity)) {
            if (TITLES.contains(text) && !titles.contains(text)) {
                titles.add(text);
            }
        }
        return titles;
    }

    @Test
    public void listsDefaultAndImportedBooksAsGridAndList() {
        RecyclerView recycler = activity.findViewById(R.id.book_recycler);
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(3, shelf().size());
        // The grid cards show authors as well: the two imported ones and Mara Ellison of the book
        // already on the shelf.
        assertTrue(AppStart.texts(recycler).containsAll(Arrays.asList("Ann Cole", "Ben Dorr", "Mara Ellison")));

        shadowOf(activity).clickMenuItem(R.id.action_list);
        AppStart.waitFor("list", () -> !(recycler.getLayoutManager() instanceof GridLayoutManager) && shelf().size() == 3);
        assertTrue(recycler.getLayoutManager() instanceof LinearLayoutManager);
        // In list mode each of the three rows carries the "Tap to open" label, so it appears
        // exactly three times.
        assertEquals(3, Collections.frequency(AppStart.texts(recycler), "Tap to open"));
        shadowOf(activity).clickMenuItem(R.id.action_grid);
        AppStart.waitFor("grid", () -> recycler.getLayoutManager() instanceof GridLayoutManager && shelf().size() == 3);
    }

    @Test
    public void searchWordFiltersTheShelf() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // The query is not submitted, so the filter follows the text as it changes. "stone"
        // matches a title in a different case, and "cole" matches only the author Ann Cole, so the
        // search covers authors too.
        search.setQuery("stone", false);
        AppStart.waitFor("filtered", () -> shelf().equals(Arrays.asList("Stone Letters")));
        search.setQuery("cole", false);
        AppStart.waitFor("filtered by author", () -> shelf().equals(Arrays.asList("The River Path")));
    }

    @Test
    public void sortsByEachMode() throws Exception {
        TestBooks.pick(activity, TestBooks.epub(folder.newFile("autumn.epub"), "Autumn Notes", "Zed Young", null, false));
        // as the reader records openings: The River Path twice, then Stone Letters once
        BooksContract.updateLastOpened(activity, 2);
        BooksContract.updateLastOpened(activity, 2);
        // The pause makes Stone Letters' last-opened time later than The River Path's, so sorting
        // by date accessed puts Stone Letters first.
        Thread.sleep(5);
        BooksContract.updateLastOpened(activity, 3);
        // The default order is newest added first: Autumn Notes was imported in this test, and The
        // Reading Room was there before both imports.
        AppStart.waitFor("newest first", () -> shelf().equals(Arrays.asList("Autumn Notes", "Stone Letters", "The River Path", "The Reading Room")));
        sort(R.id.sorting_by_title, "Autumn Notes", "Stone Letters", "The Reading Room", "The River Path");
        // The order is by author: Ann Cole, Ben Dorr, Mara Ellison, Zed Young.
        sort(R.id.sorting_by_author, "The River Path", "Stone Letters", "The Reading Room", "Autumn Notes");
        sort(R.id.sorting_by_date_accessed, "Stone Letters", "The River Path", "Autumn Notes", "The Reading Room");
        // The order is by openings: two for The River Path, one for Stone Letters, then the two
        // books never opened.
        sort(R.id.sorting_by_popularity, "The River Path", "Stone Letters", "Autumn Notes", "The Reading Room");
        sort(R.id.sorting_by_date_added, "Autumn Notes", "Stone Letters", "The River Path", "The Reading Room");
    }

    private void sort(int item, String... order) {
        shadowOf(activity).clickMenuItem(item);
        // The message names the order shown at the time, so a timeout reports the order actually
        // on the shelf.
        AppStart.waitFor("sorted " + Arrays.toString(order) + ", shown " + shelf(), () -> shelf().equals(Arrays.asList(order)));
    }

    @Test
    public void opensATappedBookInTheReaderAndShowsItAsCurrentBook() {
        AppStart.click(activity.findViewById(R.id.book_recycler), "The River Path");
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The reader's data URI points at the picked file, so its decoded form ends with the file
        // name given to the import.
        assertTrue(Uri.decode(reader.getDataString()).endsWith("river.epub"));
        // Handing the reader's result back to the main screen is what makes the header show the
        // book as the current one.
        shadowOf(activity).receiveResult(reader, Activity.RESULT_OK, null);
        AppStart.waitFor("current book header",
                () -> AppStart.texts(activity.findViewById(R.id.bookshelf_header)).contains("The River Path"));
    }

    @Test
    public void deletesTheBooksSelectedInSelectMode() {
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        AppStart.click(activity.findViewById(R.id.book_recycler), "Stone Letters");
        AppStart.click(activity.findViewById(R.id.book_recycler), "The River Path");
        Toolbar cab = activity.findViewById(R.id.toolbar_cab);
        assertEquals(View.VISIBLE, cab.getVisibility());
        cab.getMenu().performIdentifierAction(R.id.action_cab_delete, 0);
        // Delete asks for confirmation first; the positive button carries it out.
        AppStart.positive();
        // Both the shelf and the database must be down to the one book that was there before the
        // imports.
        AppStart.waitFor("deleted", () -> shelf().equals(Arrays.asList("The Reading Room")) && BooksContract.getAllBooks(activity).size() == 1);
        assertEquals(View.GONE, cab.getVisibility());
    }

    @Test
    public void selectAllSelectsEveryBookAndThenOffersDeselectAll() {
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        Toolbar cab = activity.findViewById(R.id.toolbar_cab);
        Menu menu = cab.getMenu();
        assertTrue("select-all shown", menu.findItem(R.id.action_cab_select_all).isVisible());
        assertFalse(menu.findItem(R.id.action_cab_deselect_all).isVisible());

        menu.performIdentifierAction(R.id.action_cab_select_all, 0);
        AppStart.idle();
        // The action bar title is formatted with the number of books selected, which here equals
        // every book on the shelf.
        assertTrue(AppStart.texts(cab).contains(activity.getString(R.string.cab_title, shelf().size())));
        assertTrue(menu.findItem(R.id.action_cab_deselect_all).isVisible());
        assertFalse(menu.findItem(R.id.action_cab_select_all).isVisible());
    }

    @Test
    public void anExpiredLoanOffersTheStoreInsteadOfTheReader() throws Exception {
        // The rights.xml expiry date is in the past. A tap therefore starts no activity and shows
        // the "Book expired" dialog instead.
        TestBooks.pick(activity, TestBooks.epub(folder.newFile("loan.epub"), "Old Loan", "Di Eve", "2020-01-01", false));
        AppStart.waitFor("the loan on the shelf", () -> shelf().contains("Old Loan"));
        AppStart.click(activity.findViewById(R.id.book_recycler), "Old Loan");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppStart.dialogTexts().contains("Book expired"));
    }
}
