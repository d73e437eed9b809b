/*
 * Stand-in for FBReader's org.geometerplus.fbreader.library.Book: a book file with the title its
 * EPUB package gives.
 */
package org.geometerplus.fbreader.library;

import org.geometerplus.fbreader.formats.oeb.OEBPlugin;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class Book {
    private final String myTitle;

    private Book(String title) {
        myTitle = title;
    }

    /**
     * Null when there is no file.
     */
    public static Book getByFile(ZLFile file) {
        return file == null ? null : new Book(OEBPlugin.getInstance().readTitle(file));
    }

    /**
     * Null when the book names no title.
     */
    public String getTitle() {
        return myTitle;
    }
}
