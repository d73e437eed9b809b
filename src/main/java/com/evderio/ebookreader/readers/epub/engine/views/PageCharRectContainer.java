package com.evderio.ebookreader.readers.epub.engine.views;

import com.evderio.ebookreader.readers.epub.engine.highlights.CharRect;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the list of CharRects of a page.
 */

public class PageCharRectContainer {
    /**
     * Created in the constructor, so it starts empty and not null.
     */
    private List<CharRect> charRects;

    public PageCharRectContainer() {
        charRects = new ArrayList<>();
    }

}
