/*
 * Abstract base for a reading position that keeps a zero-based current page and a page total,
 * formats them as a progress line, and leaves each subclass to supply the text cursor for that
 * position.
 */
package com.evderio.ebookreader.readers.models;

import java.util.Locale;

public abstract class BackActionModel {

    protected int currentPage;

    protected int totalPages;

    public BackActionModel(int currentPage, int totalPages) {
        this.currentPage = currentPage;
        this.totalPages = totalPages;
    }

    /**
     * Returns a textual summary with progress information.
     * Result is for example "42.78% - Page 545 of 1440"
     *
     * @return the contextual progress information
     */
    public String getSummary() {
        String summary;
        try {
            // The percentage uses the zero-based page while the displayed page adds one, so
            // currentPage 544 of 1440 gives 544*100/1440 = 37.777 and the summary "37.78% - Page
            // 545 of 1440".
            summary = String
                    .format(Locale.US, "%.2f%% - Page %d of %d", (float)currentPage * 100.0f /
                            (float)totalPages, currentPage + 1, totalPages);
        } catch (NullPointerException e) {
            summary = String.format(Locale.US, "Page %d", currentPage);
            e.printStackTrace();
        }
        return summary;
    }

    public abstract PositionTextCursor getPositionTextCursor();
}
