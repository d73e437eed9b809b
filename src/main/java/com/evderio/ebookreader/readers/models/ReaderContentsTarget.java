package com.evderio.ebookreader.readers.models;

import java.io.Serializable;

/**
 * Placeholder for base target class.
 */
public interface ReaderContentsTarget extends Serializable {
}
