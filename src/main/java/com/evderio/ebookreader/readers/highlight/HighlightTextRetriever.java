package com.evderio.ebookreader.readers.highlight;

import rx.Observable;

/**
 * Retrieves the text a highlight range covers, typed by the range kind it serves.
 */
public interface HighlightTextRetriever<T extends HighlightRange> {

    Observable<String> retrieveText(T range);
}
