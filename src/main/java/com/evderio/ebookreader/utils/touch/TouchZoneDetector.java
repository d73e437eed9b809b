/*
 * Routes confirmed single taps on a view to a list of touch zones. It also forwards the view's
 * pixel size to every zone on each layout change. attach installs a GestureDetector as the view's
 * touch listener, so the detector's result tells the view whether the event was consumed.
 */
package com.evderio.ebookreader.utils.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class TouchZoneDetector {

  private boolean enabled = true;
  private List<TouchZone> zones = new ArrayList<>();

  public void attach(final View view) {

    final GestureDetector detector = new GestureDetector(
        view.getContext(),
        new GestureDetector.SimpleOnGestureListener() {

          @Override
          public boolean onSingleTapConfirmed(MotionEvent e) {
            return isInsideZone(e.getX(), e.getY());
          }
        }
    );

    view.setOnTouchListener((v, event) -> detector.onTouchEvent(event));

    view.addOnLayoutChangeListener(
        (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
            notifySizeChanged(right - left, bottom - top)
    );
  }

  public boolean isInsideZone(final float x, final float y) {
    if (this.enabled) {
      for (final TouchZone zone : this.zones) {
        // consumesTap is asked only for zones that contain the point. The first zone that claims
        // the tap ends the scan, and a disabled detector claims none.
        if (zone.contains(x, y) && zone.consumesTap(x, y)) return true;
      }
    }

    return false;
  }

  public void notifySizeChanged(final float width, final float height) {
    for (final TouchZone zone : this.zones) zone.onSizeChanged(width, height);
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setZones(final List<TouchZone> zones) {
    // Copies the given elements, so later changes to the caller's list leave this one unchanged.
    this.zones.clear();
    this.zones.addAll(zones);
  }
}
