package com.evderio.ebookreader.readers.highlight;

/**
 * Marker interface with no methods, typed by the range kind it serves.
 */
public interface HighlightTextRetriever<T extends HighlightRange> {

}
