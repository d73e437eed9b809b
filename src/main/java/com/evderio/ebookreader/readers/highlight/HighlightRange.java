package com.evderio.ebookreader.readers.highlight;

import java.io.Serializable;

/**
 * Range of coordinates
 * @param <T> type of coordinate
 */
public interface HighlightRange<T extends HighlightCoordinate> extends Serializable {
    T getStart();

    T getEnd();
}
