/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.core.image.ZLImage: an image of a book.
 */
package org.geometerplus.zlibrary.core.image;

public interface ZLImage {
}
