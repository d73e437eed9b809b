/*
 * A screen region that can hit-test points, claim taps and react to resizing.
 */
package com.evderio.ebookreader.utils.touch;

public interface TouchZone {

  boolean contains(final float x, final float y);
  boolean consumesTap(final float x, final float y);

  void onSizeChanged(final float width, final float height);
}
