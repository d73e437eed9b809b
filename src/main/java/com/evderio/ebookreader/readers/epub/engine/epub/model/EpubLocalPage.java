package com.evderio.ebookreader.readers.epub.engine.epub.model;

/**
 * A page of the book located inside its spine item: the spine index and the page within it.
 */
public class EpubLocalPage {
    public final int spineIndex;
    public final int pageIndex;

    public EpubLocalPage(int spineIndex, int pageIndex) {
        this.spineIndex = spineIndex;
        this.pageIndex = pageIndex;
    }

    @Override
    public String toString() {
        return spineIndex + ":" + pageIndex;
    }
}
