/*
 * Stand-in for FBReader's org.geometerplus.android.fbreader.SQLiteBooksDatabase (FBReader is not
 * served): the books database "books.db" with the tables of books, their files, bookmarks and
 * reading positions (schema version 16, which the app's subclass takes on from), and the calls the
 * app's subclass uses.
 */
package org.geometerplus.android.fbreader;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.geometerplus.fbreader.library.Bookmark;
import org.geometerplus.fbreader.library.BooksDatabase;

public abstract class SQLiteBooksDatabase extends BooksDatabase {
    protected final SQLiteDatabase myDatabase;

    /**
     * Opens the database and brings it to the current schema.
     */
    protected SQLiteBooksDatabase(Context context) {
        myDatabase = context.openOrCreateDatabase("books.db", Context.MODE_PRIVATE, null);
        migrate(context);
    }

    /**
     * Creates the tables of schema version 16 in a new database.
     */
    protected void migrate(Context context) {
        if (myDatabase.getVersion() >= 16) {
            return;
        }
        myDatabase.beginTransaction();
        try {
            myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Files(file_id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
            myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Books(book_id INTEGER PRIMARY KEY, title TEXT, "
                    + "file_id INTEGER REFERENCES Files(file_id))");
            myDatabase.execSQL("CREATE TABLE IF NOT EXISTS Bookmarks(bookmark_id INTEGER PRIMARY KEY, "
                    + "book_id INTEGER NOT NULL REFERENCES Books(book_id), bookmark_text TEXT NOT NULL, "
                    + "creation_time INTEGER NOT NULL, modification_time INTEGER, access_time INTEGER, "
                    + "access_counter INTEGER NOT NULL, model_id TEXT, paragraph INTEGER NOT NULL, "
                    + "word INTEGER NOT NULL, char INTEGER NOT NULL, visible INTEGER DEFAULT 1)");
            myDatabase.execSQL("CREATE TABLE IF NOT EXISTS BookState(book_id INTEGER PRIMARY KEY REFERENCES "
                    + "Books(book_id), paragraph INTEGER NOT NULL, word INTEGER NOT NULL, char INTEGER NOT NULL)");
            myDatabase.setVersion(16);
            myDatabase.setTransactionSuccessful();
        } finally {
            myDatabase.endTransaction();
        }
    }

    @Override
    protected void deleteBookmark(Bookmark bookmark) {
        myDatabase.delete("Bookmarks", "bookmark_id = ?", new String[]{String.valueOf(bookmark.getId())});
    }

    /**
     * Takes the book out of the database.
     */
    protected void deleteFromBookList(Long bookId) {
        myDatabase.delete("Books", "book_id = ?", new String[]{String.valueOf(bookId)});
    }

    /**
     * Points the book at its new file name (after it was downloaded again).
     */
    public void reloadBook(long bookId, String fileName) {
        myDatabase.execSQL("UPDATE Files SET name = ? WHERE file_id = (SELECT file_id FROM Books WHERE book_id = ?)",
                new Object[]{fileName, bookId});
    }

    public abstract void storePosition(long bookId, int paragraphIndex, int elementIndex, int charIndex);
}
