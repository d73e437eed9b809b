/*
 * A flat table of contents in which each item's depth gives its nesting level. isGenerated is
 * false unless the two-argument constructor sets it.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

import java.util.List;

public class TOC {
    public static class TocItem {
        public final String  title;
        public final String  href;
        public final int     depth;

        public TocItem(String title, String href, int depth) {
            this.title = title;
            this.href = href;
            this.depth = depth;
        }
    };

    public final boolean isGenerated;
    public final List<TocItem> items;

    /**
     * Returns false for both a null list and an empty list.
     */
    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public TOC(List<TocItem> items) {
        this(items, false);
    }

    public TOC(List<TocItem> items, boolean isGenerated) {
        this.isGenerated = isGenerated;
        this.items = items;
    }
}
