package org.melrodex.core.codec;

import android.graphics.RectF;

/**
 * One search hit on a page, in page coordinates.
 */
public class PageTextBox extends RectF {
}
