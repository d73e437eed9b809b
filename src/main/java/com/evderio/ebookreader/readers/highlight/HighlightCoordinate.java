package com.evderio.ebookreader.readers.highlight;

import java.io.Serializable;

/**
 * Text coordinate in a book
 */

public interface HighlightCoordinate extends Serializable {
}
