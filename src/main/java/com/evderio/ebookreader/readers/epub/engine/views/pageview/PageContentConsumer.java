package com.evderio.ebookreader.readers.epub.engine.views.pageview;

import com.evderio.ebookreader.readers.epub.engine.highlights.CharRect;

import java.util.List;

/**
 * Represents a way of interpreting the contents of the page (i.e., a list of CharRects).
 */


public abstract class PageContentConsumer {
    protected final PageContext context;

    public PageContentConsumer(PageContext context) {
        this.context = context;
    }


    /**
     * Receives the whole CharRect list of a page; each subclass decides what to do with it.
     */
    public abstract void consume(List<CharRect> charRects);

}
