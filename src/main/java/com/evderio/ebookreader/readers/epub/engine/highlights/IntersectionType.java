/*
 * Names three outcomes of placing one range against another: wholly before, wholly after, or
 * intersecting.
 */
package com.evderio.ebookreader.readers.epub.engine.highlights;

public enum IntersectionType {
    NO_INTERSECT_BEFORE,
    NO_INTERSECT_AFTER,
    INTERSECT
}
