/*
 * Common contract for turning a table-of-contents stream into a TOC.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc;

import com.evderio.ebookreader.readers.epub.bookunpacker.TOC;

import java.io.InputStream;

public interface ITocParser {
    TOC parse(InputStream is);
}
