/*
 * Names the values the EPUB engine passes in bundles, grouped as book, page, highlights, reading
 * position, back navigation, and media, link and text responses.
 */
package com.evderio.ebookreader.readers.epub.engine;

public enum BundleKeys {

    BOOK_ID,

    PAGE_URL,

    CURRENT_SPINE,
    STORED_HIGHLIGHTS,
    ADDED_HIGHLIGHT,
    DELETED_HIGHLIGHTS,

    PROGRESS,
    PAGE,
    SPINE_INDEX,
    SPINE_PERCENT,
    NODE_INDEX,
    CHAR_INDEX,

    UPDATE_LAST_BACK_ACTION,

    MEDIA_URI,
    EXTERNAL_URL,
    TEXT_RESPONSE,
}
