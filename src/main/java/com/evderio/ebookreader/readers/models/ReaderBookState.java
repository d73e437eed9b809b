package com.evderio.ebookreader.readers.models;

/**
 * Mutable holder; defaults are page 0, zoom 1 and no position.
 */
public final class ReaderBookState {
    public boolean modified = false;
    public int currentPage = 0;
    public int zoom = 1;
    public PositionTextCursor position = null;
}
