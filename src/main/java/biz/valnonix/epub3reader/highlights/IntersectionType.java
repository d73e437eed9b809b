/*
 * Relative position of two highlights, used to order and merge them.
 */
package biz.valnonix.epub3reader.highlights;

public enum IntersectionType {
    NO_INTERSECT_BEFORE,
    NO_INTERSECT_AFTER,
    INTERSECT;
}
