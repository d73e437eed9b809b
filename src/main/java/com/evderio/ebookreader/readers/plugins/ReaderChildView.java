/*
 * Page views implement this so the reader can clear them before reuse.
 */
package com.evderio.ebookreader.readers.plugins;

public interface ReaderChildView {
    void setImportantForAccessibility(int accessibility);


    void clear();
}
