/*
 * Callback given tap coordinates; returning true marks the tap as consumed.
 */
package com.evderio.ebookreader.utils.touch;

public interface TouchZoneListener {
    boolean onTouch(float xRel,float yRel);
}
