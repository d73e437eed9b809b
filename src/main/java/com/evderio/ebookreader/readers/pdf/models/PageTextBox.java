package com.evderio.ebookreader.readers.pdf.models;

import android.graphics.RectF;

/**
 * One search hit on a page, in page coordinates.
 */
public class PageTextBox extends RectF {
}
