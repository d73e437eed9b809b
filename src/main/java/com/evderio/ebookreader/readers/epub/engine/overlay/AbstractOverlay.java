package com.evderio.ebookreader.readers.epub.engine.overlay;

/**
 * Canvas overlay that can be shown and hidden without being discarded. It starts hidden;
 * subclasses draw only while isVisible() is true.
 */
public abstract class AbstractOverlay implements CanvasOverlay {
	private volatile boolean visible = false;

	public void show() {
		visible = true;
	}

	public void hide() {
		visible = false;
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Hides the overlay. Subclasses also clear the bounds they draw in, then call this.
	 */
	public void resetBounds() {
		hide();
	}
}
