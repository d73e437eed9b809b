/*
 * Connects the reader to this app's storage for one book. The reading position and book state go
 * to a ReadingState row, annotations go through a new EbookAnnotationListener, and the table of
 * contents goes to a serialized file. onAttachReader must run before handleIntent or
 * getAnnotationListener, because both use the attached activity. A contents file is written only
 * once per book and read back with Java serialization, and any read error yields an empty list.
 */
package com.evderio.ebookreader.readers;

import android.content.Context;
import android.content.Intent;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.ReadingState;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.listeners.AppStateListener;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderBookState;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reader plugin for one book and account; reading state is keyed by both, contents files by the
 * book's encoded node (fsnode_src, set for every shelf book; a device book has no uniqueId).
 */
public class EbookPlugin implements AppPlugin {
    private final long bookId;
    private final long accountId;
    private final AppStateListener stateListener;
    /**
     * Being transient, it is left out if the plugin is serialized, so it stays null until
     * onAttachReader runs again.
     */
    private transient ReaderActivity readerActivity;

    public EbookPlugin(long bookId, long ebrBookId, long accountId) {
        this.bookId = bookId;
        this.accountId = accountId;
        // ebrBookId goes only to the state listener; this class itself uses bookId and accountId.
        stateListener = new EbookStateListener(bookId, ebrBookId);
    }

    @Override
    public void onAttachReader(ReaderActivity readerActivity) {
        this.readerActivity = readerActivity;
    }

    @Override
    public List<ContentsItem> loadContents(Context context, long revisionId) {
        // Looks the book up by revisionId, not bookId, and an unknown id gives an empty list; the
        // raw cast is there because readContents returns a raw List.
        return (List) BooksContract.getBookById(context, revisionId)
                .map(book -> EbookPlugin.readContents(context, book))
                .orElse(new ArrayList<>());
    }

    @Override
    public void storeContents(Context context, List<ContentsItem> contentsItems, long revisionId) {
        // For an unknown revisionId nothing is written.
        BooksContract.getBookById(context, revisionId).ifPresent(book -> EbookPlugin.writeContents(context, contentsItems, book));
    }

    @Override
    public AppStateListener getStateListener() {
        return this.stateListener;
    }

    @Override
    public void saveCursorPosition(Context context, PositionTextCursor cursor) {
        // Loads or creates the row for this book and account, replaces only the location, and
        // saves the row back.
        ReadingState rs = BooksContract.getOrCreateReadingState(context, bookId, accountId);
        rs.location = cursor.toString();
        BooksContract.saveReadingState(context, rs);
    }

    @Override
    public void handleIntent(Intent intent) {
        MainActivity.startWithIntent(readerActivity, intent);
    }

    @Override
    public AppAnnotationListener getAnnotationListener() {
        // Returns a new listener on each call, bound to whichever activity is attached at that
        // moment.
        return new EbookAnnotationListener(readerActivity, bookId);
    }

    @Override
    public void saveBookState(Context context, ReaderBookState state) {
        final ReadingState rs = BooksContract.getOrCreateReadingState(context, bookId, accountId);
        rs.bookId = bookId;
        rs.accessTime = new Date();
        // Every save counts as a read, so accessCount grows with each saveBookState call.
        rs.accessCount++;

        // Without page information (an unmodified state), the stored pages stay as they were.
        if (state.modified) {
            rs.currentPage = state.currentPage;
            rs.totalPages = state.totalPages;
        }

        // state.position must be non-null here. It is the place the book opens at next time.
        rs.location = state.position.toString();
        BooksContract.saveReadingState(context, rs);
    }

    private static List readContents(Context context, Book book) {
        return readContentsFromFile(context, UtilsString.toSafeFileName(book.encodedNode));
    }

    private static void writeContents(Context context, List items, Book book) {
        writeContentsToFile(context, items, UtilsString.toSafeFileName(book.encodedNode));
    }

    /**
     * Every failure path (missing file, corrupt stream, I/O error, unknown class) returns the
     * empty list made here, so a caller cannot tell a failure from an empty table.
     */
    private static List<ContentsItem> readContentsFromFile(Context context, String uniqueFilename) {
        List<ContentsItem> contentsItems = new ArrayList<>();
        try (final ObjectInputStream inputStream = new ObjectInputStream(
                new FileInputStream(new File(EbookReaderPaths.getContentsDir(context), uniqueFilename)))) {
            // Unchecked cast: the stored object is expected to be the list that
            // writeContentsToFile wrote.
            contentsItems = (List<ContentsItem>) inputStream.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return contentsItems;
    }

    private static void writeContentsToFile(Context context, List<ContentsItem> contentsItems, String uniqueFilename) {
        File contentsDir = EbookReaderPaths.getContentsDir(context);
        if (!contentsDir.exists()) {
            contentsDir.mkdirs();
        }
        File contentsFile = new File(EbookReaderPaths.getContentsDir(context), uniqueFilename);
        // An existing file is never rewritten, so the first contents stored for a book are kept.
        if (contentsFile.exists()) {
            return;
        }
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(contentsFile))) {
            oos.writeObject(contentsItems);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // The partly written file is removed so that the exists check above does not block a
            // later attempt.
            contentsFile.delete();
        }
    }
}
