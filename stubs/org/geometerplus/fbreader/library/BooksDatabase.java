/*
 * Stand-in for FBReader's org.geometerplus.fbreader.library.BooksDatabase: the one books database
 * of the app (the last one made), where bookmarks and reading positions are kept.
 */
package org.geometerplus.fbreader.library;

import org.geometerplus.zlibrary.text.view.ZLTextPosition;

public abstract class BooksDatabase {
    private static BooksDatabase ourInstance;

    protected BooksDatabase() {
        ourInstance = this;
    }

    public static BooksDatabase getInstance() {
        return ourInstance;
    }

    /**
     * Inserts a new mark (id -1) or updates a stored one; gives the mark's id.
     */
    public abstract long saveBookmark(Bookmark bookmark);

    protected abstract void deleteBookmark(Bookmark bookmark);

    public abstract ZLTextPosition getStoredPosition(long bookId);

    protected abstract void storePosition(long bookId, ZLTextPosition position);
}
