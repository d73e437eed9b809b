package com.evderio.ebookreader.readers.models;

/**
 * Placeholder for link to target in books contents.
 */
public interface ContentsLink {
}
