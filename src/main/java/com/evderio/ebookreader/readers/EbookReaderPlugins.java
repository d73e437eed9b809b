/*
 * Connects books from the database to reader plugins: register adds a PDF and an EPUB plugin to a
 * registry, readMetadata and launchReader pick one by file type, and launchReader also builds the
 * book description and an EbookPlugin before starting the reader.
 */
package com.evderio.ebookreader.readers;

import android.app.Activity;
import android.content.Context;

import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.ReadingState;
import com.evderio.ebookreader.readers.epub.EpubPlugin;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.pdf.PdfPlugin;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;

import java.io.File;

public final class EbookReaderPlugins
{
    private static AppReaderBook createAppReaderBook(final Context context, final Book book, final long accountId) {
        // Gets this account's reading state for the book and creates it if absent, so a first open
        // still has a location to parse into the starting position.
        final ReadingState readingStateOrDefault = BooksContract.getOrCreateReadingState(context, book.id, accountId);
        final AppReaderBook appReaderBook = new AppReaderBook(book.id, book.coverPath, book.filePath, PositionTextCursor.parse(readingStateOrDefault.location));
        appReaderBook.title = book.title;
        appReaderBook.author = book.author;
        // The store link is filled in only when this check is true, using the accountId parsed
        // from the book's encoded node; otherwise ebooksComUrl stays null.
        if (book.isNotThirdParty(context, "ebookscom")) {
            appReaderBook.ebooksComUrl = "http://store.example/ebr/?b=" + EbooksComBook.Id.parse(book.encodedNode).accountId;
        }
        return appReaderBook;
    }
    
    public static ReaderBookMetadata readMetadata(final Context context, final ReaderPlugins readerPlugins, final File bookFile, final File tempDir, final String fileType) throws Exception {
        // fileType selects the plugin the same way book.type.extension does in launchReader.
        return readerPlugins.findPlugin(fileType).readMetadata(context, bookFile, tempDir);
    }
    
    public static void launchReader(final Activity activity, final int requestCode, final ReaderPlugins readerPlugins, final Book book, final long accountId) {
        // EbookPlugin receives the local book id, the id found for this book under the ebookscom
        // shelf source, and the account.
        Readers.startReader(activity, requestCode, "5.2.7\n51020", createAppReaderBook(activity, book, accountId), readerPlugins.findPlugin(book.type.extension), new EbookPlugin(book.id, BooksContract.getBookIdByShelfSource(activity, "ebookscom", book.id), accountId));
    }
    
    public static ReaderPlugins register(final Context context, final ReaderPlugins readerPlugins) {
        final Context applicationContext = context.getApplicationContext();
        readerPlugins.addPlugin(new PdfPlugin());
        // EpubPlugin gets the application context rather than the passed one, which may be a
        // short-lived Activity; the same registry is returned so that calls can be chained.
        readerPlugins.addPlugin(new EpubPlugin(applicationContext));
        return readerPlugins;
    }
    
    private EbookReaderPlugins() {
    }
}
