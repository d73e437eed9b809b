/*
 * Declares an empty final class with no members, so it cannot be subclassed.
 */
package com.evderio.ebookreader.startup;

public final class StartupMarker {
}
