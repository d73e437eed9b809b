/*
 * Contract for overlays that paint themselves onto a given Canvas.
 */
package com.evderio.ebookreader.readers.epub.engine.overlay;

import android.graphics.Canvas;

public interface CanvasOverlay {
	void draw(Canvas canvas);
}
