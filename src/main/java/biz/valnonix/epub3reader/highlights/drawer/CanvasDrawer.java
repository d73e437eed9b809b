/*
 * Contract for overlays that paint onto a Canvas and can be switched on or off.
 */
package biz.valnonix.epub3reader.highlights.drawer;

import android.graphics.Canvas;

public interface CanvasDrawer {
    void enable();

    void disable();

    void draw(Canvas canvas);

    boolean isEnabled();
}
