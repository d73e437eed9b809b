package com.evderio.ebookreader.readers.models;

/**
 * Mutable holder; defaults are page 0, 1 page in total and no position.
 */
public final class ReaderBookState {
    public boolean modified = false;
    public int currentPage = 0;
    public int totalPages = 1;
    public PositionTextCursor position = null;
}
