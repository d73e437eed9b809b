/*
 * Checks the rules the content providers keep. Only registered URIs and call methods are accepted.
 * Failed inserts, updates and batches change no data and send no change notifications. Signing out
 * of the store account removes its books from the shelf and from the external bookshelf provider.
 * Expiry dates decide a book's expired flag and its place in the dated collection. Books are saved
 * and shelves read through ProvidersTest helpers, and collection order is read from parentId
 * through the collections loader.
 */
package com.evderio.ebookreader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.evderio.ebookreader.db.contracts.AccountsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Account;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.db.models.Cloud;
import com.evderio.ebookreader.db.models.Collection;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider rules the data layer rests on: URI and method matching, failed writes, sign-out and expiry. */
@RunWith(RobolectricTestRunner.class)
public class ProviderRulesTest {
    /**
     * The external provider's bookshelf path; the tests query it and expect every write to be
     * refused.
     */
    private static final Uri external = Uri.parse("content://com.evderio.ebookreader.external_provider/bookshelf");
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private long[] collectionOrders() {
        Cursor cursor = CollectionsContract.createCollectionsLoader(context).loadInBackground();
        // The cursor's position indexes the array, so values come out in the loader's sort order.
        long[] orders = new long[cursor.getCount()];
        while (cursor.moveToNext()) orders[cursor.getPosition()] = CollectionsContract.fromCursor(cursor).parentId;
        cursor.close();
        return orders;
    }

    private int externalCount() {
        Cursor cursor = resolver.query(external, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void providersServeTheirRegisteredPathsAndMethodsOnly() {
        assertEquals("vnd.com.ebooks.ebookreader.cursor.dir/books_bookshelf", resolver.getType(BooksContract.CONTENT_URI));
        // An unregistered path, the books URI with an item id appended, and a path the external
        // provider does not serve all throw IllegalArgumentException on query.
        for (Uri uri : new Uri[] {Uri.parse("content://com.evderio.ebookreader.provider/shelves"),
                ContentUris.withAppendedId(BooksContract.booksUri, 1), Uri.parse("content://com.evderio.ebookreader.external_provider/books")}) {
            assertThrows(IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
        }
        // An unknown call method name is refused in the same way.
        assertThrows(IllegalArgumentException.class, () -> resolver.call(CollectionsContract.uri, "sort", null, null));

        // The three new collections are expected to take order values 3, 4 and 5.
        for (String name : new String[] {"A", "B", "C"}) CollectionsContract.addCollection(context, new Collection(-1, name));
        Bundle extras = new Bundle();
        extras.putLong("order-from", 4);
        extras.putLong("order-to", 5);
        extras.putBoolean("increment", true);
        // With increment set, every value from 4 to 5 inclusive moves up by one, so 3, 4, 5 become
        // 3, 5, 6 and 3 stays outside the range.
        resolver.call(CollectionsContract.uri, "order", null, extras);
        assertEquals("[3, 5, 6]", java.util.Arrays.toString(collectionOrders()));
    }

    @Test
    public void failedWritesNotifyNobodyAndUndoTheirWholeBatch() {
        List<Uri> changes = new ArrayList<>();
        // notifyForDescendants is false, so only changes reported on exactly this URI are
        // recorded.
        resolver.registerContentObserver(BooksContract.CONTENT_URI, false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });
        long bookId = ProvidersTest.saveBook(context, "Notes", null).id;
        // A successful save does notify, which makes the emptiness checks below meaningful.
        assertFalse(changes.isEmpty());
        changes.clear();
        // An empty insert fails and returns null, and an update matching no row returns 0; neither
        // may notify.
        assertNull(resolver.insert(BooksContract.booksUri, new ContentValues()));
        ContentValues title = new ContentValues();
        title.put("title", "Renamed");
        assertEquals(0, resolver.update(BooksContract.booksUri, title, "_id=?", new String[] {"999"}));
        assertTrue(changes.isEmpty());

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newUpdate(BooksContract.booksUri).withValues(title).withSelection("_id=?", new String[] {String.valueOf(bookId)}).build());
        // This insert has only a title and fails, so applyBatch throws and the rename earlier in
        // the same batch is undone, leaving the title Notes.
        batch.add(ContentProviderOperation.newInsert(BooksContract.booksUri).withValue("title", "No author").build());
        assertThrows(OperationApplicationException.class, () -> resolver.applyBatch("com.evderio.ebookreader.provider", batch));
        assertEquals("Notes", BooksContract.getBookById(context, bookId).get().title);
    }

    @Test
    public void booksOfASignedOutStoreAccountLeaveTheShelfAndTheExternalBookshelf() {
        long account = AccountsContract.saveAccount(context, new Account(Cloud.eBooksCom, "u7", "Reader", true));
        // Saving the same account again returns the same id instead of adding a duplicate row.
        assertEquals(account, AccountsContract.saveAccount(context, new Account(Cloud.eBooksCom, "u7", "Reader", true)));
        Book book = ProvidersTest.saveBook(context, "Bought", null);
        // The reading state ties the book to the account. The test then expects two rows both on
        // the shelf and in the external provider.
        BooksContract.saveReadingState(context, BooksContract.getOrCreateReadingState(context, book.id, account));
        assertEquals(2, ProvidersTest.shelf(context, -1).size());
        assertEquals(2, externalCount());

        // Deleting the store's accounts takes the account's book out of both views, leaving one
        // row in each.
        AccountsContract.deleteByCloud(context, Cloud.eBooksCom);
        assertEquals(1, ProvidersTest.shelf(context, -1).size());
        assertEquals(1, externalCount());
        // Writes are refused: insert returns null and delete removes nothing.
        assertNull(resolver.insert(external, new ContentValues()));
        assertEquals(0, resolver.delete(external, null, null));
    }

    @Test
    public void expiryDatesMarkBooksExpiredAndMakeTheLoansCollection() {
        long day = TimeUnit.DAYS.toMillis(1);
        // Saved with an expiry date one day in the past, so it counts as expired.
        Book lapsed = ProvidersTest.saveBook(context, "Lapsed", new Date(System.currentTimeMillis() - day));
        Book lent = ProvidersTest.saveBook(context, "Lent", null);
        assertFalse(BooksContract.getBookById(context, lent.id).get().isExpired());
        // A date one day ahead makes lent a book that has a date but has not expired.
        BooksContract.updateDate(context, lent.id, new Date(System.currentTimeMillis() + day));
        assertTrue(BooksContract.getBookById(context, lapsed.id).get().isExpired());
        assertFalse(BooksContract.getBookById(context, lent.id).get().isExpired());

        // Three shelf rows in all, while collection -4 holds only the two dated books, and only
        // lapsed among them is expired.
        assertEquals(3, ProvidersTest.shelf(context, -1).size());
        List<BookshelfBook> loans = ProvidersTest.shelf(context, -4);
        assertEquals(2, loans.size());
        for (BookshelfBook loan : loans) assertEquals(loan.id == lapsed.id, loan.isExpired());

        // Clearing the date takes lent out of collection -4 again.
        BooksContract.updateDate(context, lent.id, null);
        assertEquals(1, ProvidersTest.shelf(context, -4).size());
    }
}
