/*
 * Callbacks for running a search with a query string and for closing the search.
 */
package com.evderio.ebookreader.readers.listeners;

import com.evderio.ebookreader.readers.plugins.ReaderFragment;

public interface ReaderSearchListener<Reader extends ReaderFragment>{
    void onSearch(String query);
    void onSearchClosed();
}
