/*
 * Holds, without change after construction, a remote flag, two display texts and a source URL for
 * a book being loaded. The has-methods check whether the texts are worth showing, treating the
 * literal word "null" like a missing value.
 */
package com.evderio.ebookreader.getbooks.loader;

public class BookLoaderModel {
    private final String sourceUrl;
    private final String primaryText;
    private final String secondaryText;
    private final boolean remote;

    /**
     * The second and third arguments become the primary and secondary texts.
     */
    public BookLoaderModel(boolean remote, String primaryUrl, String secondaryUrl, String sourceUrl) {
        this.remote = remote;
        primaryText = primaryUrl;
        secondaryText = secondaryUrl;
        this.sourceUrl = sourceUrl;
    }

    public String getPrimaryText() {
        return primaryText;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public boolean hasPrimaryText() {
        // False for null, an empty string or "null" in any case, so "NULL" gives false while a
        // single space gives true; hasSecondaryText applies the same test.
        return primaryText != null && !primaryText.isEmpty() && !primaryText.equalsIgnoreCase("null");
    }

    public boolean hasSecondaryText() {
        return secondaryText != null && !secondaryText.isEmpty() && !secondaryText.equalsIgnoreCase("null");
    }

    public boolean isRemote() {
        return remote;
    }
}
