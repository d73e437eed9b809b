/*
 * Stand-in for FBReader's org.geometerplus.zlibrary.text.view.ZLTextWordCursor: the position of
 * the word that FBReader's text view points at. That view is not here (see BookModel), so nothing
 * makes one.
 */
package org.geometerplus.zlibrary.text.view;

public abstract class ZLTextWordCursor extends ZLTextPosition {
}
