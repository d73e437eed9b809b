/*
 * Declares a public class in the touch package with no members.
 */
package com.evderio.ebookreader.utils.touch;

public class GenericTouchZone {
}
