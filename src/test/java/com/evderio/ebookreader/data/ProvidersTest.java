/*
 * Checks the app's data layer end to end under Robolectric. Books, reading states, collections,
 * annotations and downloads are written through their contract classes. They are then read back
 * through the same contracts, through the bookshelf loader, or through the exported content
 * provider. Two static helpers do the shared work: saveBook stores a book the way an import would,
 * and shelf runs the bookshelf loader for one collection and turns each row into a BookshelfBook.
 * The assertions show each test starting from a database that holds only the deployed default
 * book, so counts such as two shelf rows include that book.
 */
package com.evderio.ebookreader.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.bookshelf.BooksCursorLoaderBuilder;
import com.evderio.ebookreader.db.contracts.AnnotationsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.db.models.Annotation;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.db.models.ReadingState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the data layer does, through the providers that the manifest declares, as the contracts use them. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * Robolectric's application, used as the context for every contract call and content-resolver
     * query in these tests.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores a book the way an import does: by BooksContract.saveBook. */
    static Book saveBook(Context context, String title, Date expiryDate) {
        Book book = new Book();
        book.title = book.originalTitle = title;
        book.author = "Ada Byron";
        // The sort key is derived from the author, so "Ada Byron" is stored as "Byron Ada", as the
        // second test asserts.
        book.authorSort = book.toSortKey(book.author);
        // The file and cover paths are placed in the app's book and cover directories and named
        // after the title.
        book.filePath = new File(EbookReaderPaths.getBooksDir(context), title + ".epub").getPath();
        book.coverPath = new File(EbookReaderPaths.getCoversDir(context), title + ".jpg").getPath();
        book.type = Book.Type.EPUB3;
        book.expiryDate = expiryDate;
        // The result is true here because the path is new; a second save with the same file path
        // returns false, as booksAndReadingStatesAreStoredAndReadBack shows.
        assertTrue(BooksContract.saveBook(context, book));
        return book;
    }

    /** The shelf rows of a collection, read as the bookshelf reads them. */
    static List<BookshelfBook> shelf(Context context, long collectionId) {
        // loadInBackground runs the bookshelf query synchronously on the test thread; a collection
        // id of -1 lists every book, as the callers' counts show.
        Cursor cursor = new BooksCursorLoaderBuilder().setCollectionId(collectionId).createLoader(context, "ebookscom", false).loadInBackground();
        List<BookshelfBook> books = new java.util.ArrayList<>();
        while (cursor.moveToNext()) books.add(BooksContract.readBookshelfBook(context, cursor));
        // The caller gets plain objects, so the cursor can be closed before returning.
        cursor.close();
        return books;
    }

    @Test
    public void firstCreationOfTheDatabaseDeploysTheDefaultLibrary() throws IOException {
        // Only the default library exists at this point, deployed when the database was first
        // created.
        List<Book> books = BooksContract.getAllBooks(context);
        assertEquals(1, books.size());
        Book book = books.get(0);
        assertEquals("The Reading Room", book.title);
        assertEquals("Ellison, Mara", book.authorSort);
        assertEquals(Book.Type.EPUB3, book.type);
        assertEquals("ebookscom", book.fsProviderId);
        assertEquals("1001:Epub:-1", book.encodedNode);
        // The deployed book file must be a byte-for-byte copy of the bundled asset.
        try (InputStream asset = context.getAssets().open("library/1001.epub")) {
            assertArrayEquals(IOUtils.toByteArray(asset), Files.readAllBytes(new File(book.filePath).toPath()));
        }
        assertTrue(new File(book.coverPath).length() > 0);
        // Deployment is also recorded in preferences, besides the stored row and files.
        assertTrue(EbookReaderPrefs.General.isDefaultBooksDeployed());
        // Because it has never been opened, the default book shows "Tap to open" instead of page
        // counts.
        assertEquals("Tap to open", shelf(context, -1).get(0).pagesText);
    }

    @Test
    public void booksAndReadingStatesAreStoredAndReadBack() {
        Book book = saveBook(context, "Notes", null);
        // This second Book carries only the same file path, so saveBook returns false and fills in
        // the existing id instead of adding a row.
        Book again = new Book();
        again.filePath = book.filePath;
        assertFalse(BooksContract.saveBook(context, again));
        assertEquals(book.id, again.id);
        assertEquals("Byron Ada", BooksContract.getBookById(context, book.id).get().authorSort);

        // No state exists yet for this book and 1L, so the returned one is unsaved with id -1; the
        // first save gives it an id and the second updates that row, keeping the id.
        ReadingState state = BooksContract.getOrCreateReadingState(context, book.id, 1L);
        assertEquals(-1, state.id);
        state.totalPages = 10;
        state.currentPage = 3;
        state.location = "epubcfi(/6/8)";
        BooksContract.saveReadingState(context, state);
        long id = state.id;
        state.currentPage = 4;
        BooksContract.saveReadingState(context, state);
        assertEquals(id, state.id);
        BooksContract.updateLastOpened(context, book.id);

        // By this read, one access has been counted for the state.
        ReadingState read = BooksContract.findReadingState(context, book.id, 1L).get();
        assertEquals(4, read.currentPage);
        assertEquals("epubcfi(/6/8)", read.location);
        assertEquals(1, read.accessCount);
        // The shelf shows page 5 of 10 and 50% for currentPage 4 of totalPages 10, so its texts
        // count from one past currentPage.
        BookshelfBook shelfBook = shelf(context, -1).stream().filter(b -> b.id == book.id).findFirst().get();
        assertEquals("50%", shelfBook.progressText);
        assertEquals("Page 5 of 10", shelfBook.pagesText);
    }

    @Test
    public void collectionsAreStoredAndFilterTheShelf() {
        Book book = saveBook(context, "Notes", null);
        CollectionsContract.addCollection(context, new Collection(-1, "Holiday"));
        CollectionsContract.addCollection(context, new Collection(-1, "Work"));
        // The ids used below are read back from the collections loader, not from the objects
        // passed in.
        Cursor cursor = CollectionsContract.createCollectionsLoader(context).loadInBackground();
        assertEquals(2, cursor.getCount());
        // The loader lists Holiday first and Work last.
        cursor.moveToLast();
        Collection work = CollectionsContract.fromCursor(cursor);
        assertEquals("Work", work.name);
        assertEquals(4, work.parentId);
        cursor.moveToFirst();
        long holiday = CollectionsContract.fromCursor(cursor).id;
        cursor.close();

        // Adds the book to both collections with nothing to remove; the last array names
        // collections to leave, as the call below uses it.
        CollectionsContract.updateBooksCollections(context, new long[] {book.id}, new long[] {holiday, work.id}, new long[0]);
        assertEquals(2, shelf(context, -1).size()); // the default book and this one, once
        assertEquals(book.id, shelf(context, holiday).get(0).id);
        // Each collection's shelf holds only its member books; the default book is in neither.
        assertEquals(1, shelf(context, work.id).size());

        // Removing Work drops the book from that shelf while its Holiday membership stays.
        CollectionsContract.updateBooksCollections(context, new long[] {book.id}, new long[0], new long[] {work.id});
        assertEquals(0, shelf(context, work.id).size());
        assertEquals(1, shelf(context, holiday).size());
    }

    @Test
    public void annotationsAreStoredAndReadBack() {
        long bookId = saveBook(context, "Notes", null).id;
        Annotation highlight = new Annotation();
        highlight.bookId = bookId;
        highlight.type = Annotation.Type.HIGHLIGHT;
        highlight.selectedText = "a quiet room";
        highlight.note = "remember";
        highlight.chapter = "chapter1.xhtml";
        highlight.location = "epubcfi(/6/4!/4/2,/1:0,/1:12)";
        // Inserting sets highlight.id, which the lookup below uses.
        AnnotationsContract.insertAnnotation(context, highlight);
        Annotation unnoted = new Annotation();
        unnoted.bookId = bookId;
        unnoted.type = Annotation.Type.HIGHLIGHT;
        unnoted.selectedText = "no note";
        AnnotationsContract.insertAnnotation(context, unnoted);

        Annotation read = AnnotationsContract.findAnnotation(context, highlight.id).get();
        // The read-back annotation equals the inserted one, and its stored localId matches the
        // hash of the inserted object.
        assertEquals(highlight, read);
        assertEquals(highlight.computeHash(), read.localId);
        // Of the two highlights, only the one with a note matches CommentState.PRESENT.
        Cursor withNotes = AnnotationsContract.queryAnnotations(context, bookId, Annotation.Type.HIGHLIGHT,
                AnnotationsContract.CommentState.PRESENT, null, 10, 0);
        assertEquals(1, withNotes.getCount());
        withNotes.close();
        // After deletion the lookup returns an empty Optional.
        AnnotationsContract.deleteAnnotation(context, highlight.id);
        assertFalse(AnnotationsContract.findAnnotation(context, highlight.id).isPresent());
    }

    @Test
    public void downloadsAreQueuedTrackedAndReadBack() {
        String node = "1001:Epub:7";
        // Scheduling a node for account 2 puts it in DOWNLOADING state, and hasDownload reports it
        // while it is unfinished.
        DownloadsContract.schedule(context, 2L, "ebookscom", node);
        assertTrue(DownloadsContract.hasDownload(context, node));
        DownloadsContract.setNotificationId(context, node, 5);
        List<DownloadModel> downloading = DownloadsContract.findByState(context, DownloadModel.DownloadingState.DOWNLOADING, 2L);
        assertEquals(1, downloading.size());
        assertEquals(node, downloading.get(0).getEncodedNode());
        assertEquals("ebookscom", downloading.get(0).getProviderId());

        // Canceling stores CANCELED as the node's error reason; scheduling it again keeps a single
        // row for the provider and keeps notification id 5.
        DownloadsContract.cancelDownloads(context, java.util.Collections.singletonList(node));
        assertEquals(ErrorReason.CANCELED, DownloadsContract.getErrorReason(context, node));
        DownloadsContract.schedule(context, 2L, "ebookscom", node);
        assertEquals(1, DownloadsContract.getByProvider(context, "ebookscom").size());
        assertEquals(5, (int) DownloadsContract.findNotificationId(context, node).get());

        // Completion links the download to book id 9 and sets it DOWNLOADED; hasDownload then
        // reports false, so it counts only unfinished downloads.
        DownloadsContract.setCompleted(context, node, 9L);
        assertEquals(DownloadModel.DownloadingState.DOWNLOADED, DownloadsContract.findByBook(context, 9L).get().getState());
        assertFalse(DownloadsContract.hasDownload(context, node));
        // deleteByNode removes the row, so findByNode comes back empty.
        DownloadsContract.deleteByNode(context, node);
        assertNull(DownloadsContract.findByNode(context, node).orElse(null));
    }

    @Test
    public void anotherAppReadsTheBookshelfAndItsCovers() throws IOException {
        // The default book is the only book here; giving it a reading state makes readProgress
        // non-zero.
        Book book = BooksContract.getAllBooks(context).get(0);
        ReadingState state = BooksContract.getOrCreateReadingState(context, book.id, 1L);
        state.totalPages = 8;
        state.currentPage = 2;
        BooksContract.saveReadingState(context, state);

        ContentResolver resolver = context.getContentResolver();
        // A plain content-resolver query, as another app would issue, against the external
        // provider's bookshelf path with no projection, selection or sort order.
        Cursor cursor = resolver.query(Uri.parse("content://com.evderio.ebookreader.external_provider/bookshelf"), null, null, null, null);
        // Outside readers depend on these column names and their order.
        assertArrayEquals(new String[] {"bookId", "bookName", "author", "coverImageUrl", "readProgress", "isAudio", "lastReadTime"},
                cursor.getColumnNames());
        assertTrue(cursor.moveToFirst());
        assertEquals(book.id, cursor.getLong(0));
        assertEquals("The Reading Room", cursor.getString(1));
        // Outside readers get the author in display order, "Mara Ellison", while the stored sort
        // key is "Ellison, Mara".
        assertEquals("Mara Ellison", cursor.getString(2));
        // readProgress is currentPage over totalPages: 2 / 8 = 0.25, without the one added on the
        // shelf.
        assertEquals(0.25f, cursor.getFloat(4), 0f);
        // Covers are handed out as file-provider content URIs, which the resolver opens to the
        // same bytes as the stored cover file.
        Uri cover = Uri.parse(cursor.getString(3));
        assertEquals("com.evderio.ebookreader.fileprovider", cover.getAuthority());
        try (InputStream in = resolver.openInputStream(cover)) {
            assertArrayEquals(Files.readAllBytes(new File(book.coverPath).toPath()), IOUtils.toByteArray(in));
        }
        // Only the one book is listed.
        assertFalse(cursor.moveToNext());
        cursor.close();
    }
}
