package com.evderio.ebookreader.readers.plugins;

import java.io.Serializable;

/**
 * Marker type with no members; implementations only need to be Serializable.
 */
public interface  ReaderBook extends Serializable {
}
