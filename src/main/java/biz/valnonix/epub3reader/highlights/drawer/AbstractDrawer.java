/*
 * Maps the CanvasDrawer calls enable, disable and isEnabled onto AbstractOverlay's show, hide and
 * isVisible, so a drawer is enabled exactly while its overlay is visible.
 */
package biz.valnonix.epub3reader.highlights.drawer;

import com.evderio.ebookreader.readers.epub.engine.overlay.AbstractOverlay;

/**
 * The older drawers' name for AbstractOverlay: enabled means shown.
 */
public abstract class AbstractDrawer extends AbstractOverlay implements CanvasDrawer {
    @Override
    public void enable() {
        show();
    }

    @Override
    public void disable() {
        hide();
    }

    @Override
    public boolean isEnabled() {
        return isVisible();
    }
}
