package com.evderio.ebookreader.readers.epub.engine.views.pageview;

import com.evderio.ebookreader.readers.epub.engine.highlights.CharRect;

import java.util.List;

/**
 * Passes the page CharRects on to the page context.
 */

public class StartHighlightMode extends PageContentConsumer{
    public StartHighlightMode(PageContext context) {
        super(context);
    }

    @Override
    public void consume(List<CharRect> charRects) {
        // Hands the list to the context as is, without filtering.
        context.addCharRects(charRects);
    }
}
