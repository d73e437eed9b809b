package com.evderio.ebookreader.readers.models;

/**
 * Placeholder for book contents target.
 */
public interface ContentsTarget {
}
