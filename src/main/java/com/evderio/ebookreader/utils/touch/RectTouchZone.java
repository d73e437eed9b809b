/*
 * Gives touch zones a rectangular hit test. contains is false until setBounds supplies a
 * rectangle, and subclasses still implement consumesTap and onSizeChanged.
 */
package com.evderio.ebookreader.utils.touch;

import android.graphics.RectF;

public abstract class RectTouchZone implements TouchZone {

  private RectF bounds = null;

  @Override
  public boolean contains(final float x, final float y) {
    return this.bounds != null && this.bounds.contains(x, y);
  }

  public void setBounds(final float left, final float top, final float right, final float bottom) {
    this.bounds = new RectF(left, top, right, bottom);
  }
}
