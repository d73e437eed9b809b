package com.jalvator.ebooks.ebookreader.model;

public class OutlineItem {

    /** Nesting level of this item. */
    public final int mLevel;

    /** Text title of this item. */
    public final String mTitle;

    /** Page number that this item links to. */
    public final int mPage;

    /** URI string this item links to. */
    public final String mLink;

    /**
     * Package-private, so only the model package creates items. All fields are final.
     */
    OutlineItem(int level, String title, int page, String link) {
        this.mLevel = level;
        this.mTitle = title;
        this.mPage = page;
        this.mLink = link;
    }
}
