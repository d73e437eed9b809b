/*
 * Defines the collections table and the collection-book link columns, and wraps content-resolver
 * calls that create, rename, reorder and delete collections, build loaders over them, and attach
 * or detach books. Reads go through CursorLoader or IterableCursor queries on the two content
 * URIs, and writes send values built by UtilsDb through the resolver. A new collection takes the
 * order after getMaxOrderId. withPredefinedCollections prepends in-memory rows with negative ids
 * to a loaded cursor, and fromCursor marks those rows as default.
 */
package com.evderio.ebookreader.db.contracts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import com.evderio.ebookreader.db.Logs;
import com.evderio.ebookreader.db.accessobjects.CollectionsAccessObject;
import com.evderio.ebookreader.db.accessobjects.CollectionsForBooksAccessObject;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java8.util.J8Arrays;
import java8.util.stream.LongStreams;

import org.apache.commons.lang3.StringUtils;

public class CollectionsContract
{
    /**
     * All three ids are negative, so fromCursor flags any of them as default.
     */
    public interface PredefinedIds {
        long ALL_MY_EBOOKS = -1;
        long BOUGHT_FROM_STORE = -2;
        long IMPORTED_FROM_DEVICE = -3;
    }

    public interface Predefined {
        Collection ALL_MY_EBOOKS =
                new Collection(PredefinedIds.ALL_MY_EBOOKS, "All my ebooks", 0, true);
        Collection BOUGHT_FROM_STORE =
                new Collection(PredefinedIds.BOUGHT_FROM_STORE, "Bought from store.example", 1, true);
        Collection IMPORTED_FROM_DEVICE =
                new Collection(PredefinedIds.IMPORTED_FROM_DEVICE, "Imported from this device", 2, true);
    }

    public interface Collections extends BaseColumns {
        String name = "name";
        String orderId = "order_id";
        String isPredefined = "is_predefined";
    }

    public interface MethodOrder {
    }

    public interface CollectionBooks {
        String collectionId = "collection_id";
        String bookId = "book_id";
    }

    /**
     * Columns of the in-memory predefined rows, in the order their MatrixCursor row values are
     * given: id, name, order, predefined flag.
     */
    private final static String[] basicProjection = {Collections._ID
        , Collections.name
        , Collections.orderId
        , Collections.isPredefined};

    /**
     * Used by the list loaders, where is_predefined is the literal 0, so every loaded row reports
     * 0 while the prepended in-memory rows report 1.
     */
    private final static String[] listProjection = {Collections._ID
            , Collections.name
            , Collections.orderId
            , UtilsDb.aliasColumn("0", Collections.isPredefined)};

    public static final Uri uri = CollectionsAccessObject.contentUri;
    /**
     * Counts linked book_id values per collection under the name books_count, queried on the link
     * URI.
     */
    private final static String[] countProjection = {Collections._ID
            , Collections.name
            , UtilsDb.aliasColumn(UtilsDb.SqlFunctions.count(CollectionBooks.bookId), "books_count")};

    /**
     * Yields a single column, which readOrderId reads at index 0.
     */
    private final static String[] maxPriorityProjection =
            {UtilsString.format("MAX(%s) AS max_priority", Collections.orderId)};

    public final static Uri collectionBooksUri = CollectionsForBooksAccessObject.contentUri;

    /**
     * Reads the cursor's current row. Returns null for a null cursor or one without an _id column;
     * name and order_id are read only when their columns exist, so a cursor holding just _id
     * yields a collection with name and parentId left at their defaults.
     */
    public static Collection fromCursor(Cursor cursor) {
        if (cursor == null) return null;

        final int idIndex = cursor.getColumnIndex(Collections._ID);
        if (idIndex < 0) return null;

        final Collection collection = new Collection();

        final int nameIndex = cursor.getColumnIndex(Collections.name);
        final int orderIndex = cursor.getColumnIndex(Collections.orderId);

        collection.id = cursor.getLong(idIndex);

        if (nameIndex >= 0)
            collection.name = cursor.getString(nameIndex);

        // The order_id value is stored in parentId.
        if (orderIndex >= 0)
            collection.parentId = cursor.getLong(orderIndex);

        // Predefined collections have negative ids
        collection.isDefault = collection.id < 0;

        return collection;
    }

    /**
     * The order is one past getMaxOrderId: a current max of 7 gives 8, while an empty table or a
     * max below 2 gives 3.
     */
    public static void addCollection(Context context, Collection collection) {
        context.getContentResolver().insert(uri, UtilsDb.contentValues()
                .putString(Collections.name, collection.name)
                .putLong(Collections.orderId, getMaxOrderId(context) + 1)
                .build());
    }

    public static void renameCollection(Context context, long collectionId, String collectionName) {
        context.getContentResolver().update(uri, UtilsDb.contentValues()
                .putString(Collections.name, collectionName)
                .build(), UtilsDb.getIdSelection(), UtilsDb.idArgs(collectionId));
    }

    /**
     * Each row takes the other's order: id 7 at order 3 and id 9 at order 5 become 7 at 5 and 9 at
     * 3. The two updates are separate resolver calls.
     */
    public static void swapOrder(Context context, long id1, int order1, long id2, int order2) {
        ContentResolver resolver = context.getContentResolver();

        resolver.update(uri, UtilsDb.contentValues()
                .putInt(Collections.orderId, order2)
                .build(), UtilsDb.getIdSelection(), UtilsDb.idArgs(id1));

        resolver.update(uri, UtilsDb.contentValues()
                .putInt(Collections.orderId, order1)
                .build(), UtilsDb.getIdSelection(), UtilsDb.idArgs(id2));
    }

    public static void deleteCollection(Context context, long id) {
        context.getContentResolver().delete(uri, UtilsDb.getIdSelection(), UtilsDb.idArgs(id));
    }

    public static CursorLoader createCollectionsLoader(Context context) {
        return getFilteredCollectionsLoader(context, null);
    }

    /**
     * A null filter gives no selection and so every row; otherwise the text is wrapped for a
     * substring match, e.g. "sci" becomes "%sci%". Results sort by order_id.
     */
    public static CursorLoader getFilteredCollectionsLoader(Context context, String filter) {
        String selection = filter == null ? null : Collections.name + " LIKE ?";
        String[] selectionArgs = filter == null ? null : new String[]{"%" + filter + "%"};
        return new CursorLoader(context, uri, listProjection, selection, selectionArgs, Collections.orderId);
    }

    public static CursorLoader createCollectionsLoader(Context context, long[] bookIds) {
        // One placeholder per book id, e.g. three ids give "book_id IN (?,?,?)", with the ids
        // passed as strings in the same order.
        final String selection = CollectionBooks.bookId + " IN (" + StringUtils.repeat("?", ",", bookIds.length) + ")";
        final String[] selectionArgs = J8Arrays.stream(bookIds)
                .mapToObj(String::valueOf)
                .toArray(String[]::new);

        return new CursorLoader(context, collectionBooksUri, countProjection, selection, selectionArgs, Collections.orderId);
    }

    /**
     * Compares only the name, exactly, and ignores the collection's id; any matching row gives
     * true.
     */
    public static boolean hasCollectionNamed(Context context, Collection collection) {
        return IterableCursor.queryWhereSorted(context, uri, null,
                Collections.name + "=?",
                new String[]{collection.name}, null)
                .stream().count() > 0;
    }

    /**
     * Takes MAX(order_id) from the first row and raises it to at least 2; with no row it falls
     * back to 2. A max of 5 gives 5, a max of 0 gives 2.
     */
    public static long getMaxOrderId(Context context) {
        Integer value = IterableCursor.queryAll(context, uri, maxPriorityProjection)
                .mapFirst(CollectionsContract::readOrderId)
                .map(CollectionsContract::atLeastTwo)
                .orElse(2);

        return value;
    }

    /**
     * Clamping to 2 keeps new collections at order 3 or above, past the orders 0 to 2 given to the
     * Predefined entries.
     */
    private static Integer atLeastTwo(Integer it) {
        return Math.max(it, 2);
    }

    private static Integer readOrderId(IterableCursor it) {
        return it.getInt(0);
    }

    /**
     * The same as withPredefinedCollections, for the bookshelf's collection picker.
     */
    public static Cursor asCollectionsCursor(Cursor inner) {
        return withPredefinedCollections(inner);
    }

    public static Collection readCollection(IterableCursor it) {
        return fromCursor(it.getCursor());
    }

    // Puts the predefined collections and the loans collection before the given cursor
    public static Cursor withPredefinedCollections(Cursor inner) {
        // The four rows carry orders -4, -3, -2 and -5 and flag 1. MergeCursor returns them in the
        // order added, ahead of every row of inner, without sorting by order.
        final MatrixCursor predefined = new MatrixCursor(basicProjection);

        predefined.addRow(new Object[]{-1, "All my ebooks", -4, 1});
        predefined.addRow(new Object[]{-2, "Bought from store.example", -3, 1});
        predefined.addRow(new Object[]{-3, "Imported from this device", -2, 1});
        predefined.addRow(new Object[]{-4, "Loans", -5, 1});
        return new MergeCursor(new Cursor[]{predefined, inner});
    }

    /**
     * Logging runs first and makes two lookup queries, so each insert costs three resolver calls.
     */
    private static void addBookToCollection(ContentResolver resolver, long bookId, long collectionId) {
        logBookCollectionChange(resolver, bookId, collectionId, "Adding");

        resolver.insert(collectionBooksUri, UtilsDb.contentValues()
                .putLong(CollectionBooks.bookId, bookId)
                .putLong(CollectionBooks.collectionId, collectionId)
                .build());
    }

    private static void removeBookFromCollection(ContentResolver resolver, long bookId, String selection, long collectionId) {
        logBookCollectionChange(resolver, bookId, collectionId, "Removing");
        // The argument order (book, then collection) must match the placeholders in the selection
        // built by updateBooksCollections.
        resolver.delete(collectionBooksUri, selection, new String[] {String.valueOf(bookId), String.valueOf(collectionId)});
    }

    /**
     * Looks up the book title and collection name by id for the debug message; a missing row or
     * value falls back to "(no title)".
     */
    private static void logBookCollectionChange(ContentResolver resolver, long bookId, long collectionId, String logMessage) {
        String bookTitle = IterableCursor
                .queryById(resolver, BooksContract.booksUri, new String[] {"title"}, bookId)
                .mapFirst(CollectionsContract::readTitle)
                .orElse("(no title)");
        String collectionTitle = IterableCursor
                .queryById(resolver, uri, new String[] {Collections.name}, collectionId)
                .mapFirst(CollectionsContract::readName)
                .orElse("(no title)");

        Logs.log.debug("%s book: [%d, %s]; coll: [%d, %s]", logMessage, bookId, bookTitle, collectionId, collectionTitle);
    }

    private static String readName(IterableCursor it) {
        return it.getString(Collections.name);
    }

    private static String readTitle(IterableCursor it) {
        return it.getString("title");
    }

    /**
     * mutatedCollections are the ids to add and immutableCollections the ids to remove. Adds run
     * before removals, so an id present in both ends up removed.
     */
    private static void applyBookCollectionChanges(
            long[] mutatedCollections, ContentResolver resolver,
            long[] immutableCollections, String removeSelection, long bookId) {
        LongStreams.of(mutatedCollections).forEach((collectionId) ->
                addBookToCollection(resolver, bookId, collectionId));
        LongStreams.of(immutableCollections).forEach((collectionId) ->
                removeBookFromCollection(resolver, bookId, removeSelection, collectionId));
    }

    /**
     * Applies every add and every removal to every book: two books with three adds and one removal
     * give six inserts and two deletes, each preceded by its log lookups.
     */
    public static void updateBooksCollections(
            Context context, long[] bookIds, long[] addCollectionIds, long[] removeCollectionIds) {

        final ContentResolver resolver = context.getContentResolver();
        // Shared by every removal; its placeholders take the book id first, then the collection
        // id.
        final String baseSelection = CollectionBooks.bookId + "=? AND " +
                CollectionBooks.collectionId + "=?";

        LongStreams.of(bookIds).forEach((bookId) ->
                applyBookCollectionChanges(addCollectionIds, resolver,
                        removeCollectionIds, baseSelection, bookId));
    }

}
