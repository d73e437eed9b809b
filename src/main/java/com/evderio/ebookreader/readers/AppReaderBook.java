/*
 * Holds what the reader needs to know about one book: its id, file and cover paths, display text
 * and a saved reading position.
 */
package com.evderio.ebookreader.readers;

import com.evderio.ebookreader.readers.models.PositionTextCursor;

import java.io.Serializable;

public class AppReaderBook implements Serializable
{
    public long bookId;
    public String coverPath;
    public String filePath;
    public String title;
    public String author;
    /**
     * Because the class is Serializable, the PositionTextCursor stored here must be serializable
     * too, or serializing the book fails.
     */
    public PositionTextCursor position;
    public String ebooksComUrl;

    /**
     * title and author are not set here and stay null until the caller assigns them.
     */
    public AppReaderBook(final long bookId, final String coverPath, final String filePath, final PositionTextCursor position) {
        this.ebooksComUrl = null;
        this.bookId = bookId;
        this.filePath = filePath;
        this.coverPath = coverPath;
        this.position = position;
    }
}
