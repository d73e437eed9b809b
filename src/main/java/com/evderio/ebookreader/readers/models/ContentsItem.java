/*
 * Serializable table-of-contents entry that pairs a title with a navigation target and a page
 * number; only the target can change after construction.
 */
package com.evderio.ebookreader.readers.models;

import java.io.Serializable;

public class ContentsItem implements Serializable {

    private String title;
    private ReaderContentsTarget target;
    private int page;

    public ContentsItem(String title, ReaderContentsTarget target, int page) {
        this.title = title;
        this.target = target;
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    public ReaderContentsTarget getTarget() {
        return target;
    }

    public void setTarget(ReaderContentsTarget target) {
        this.target = target;
    }

    /**
     * Only the title is returned, so showing the item as text shows its title alone.
     */
    @Override
    public String toString() {
        return title;
    }
}
