/*
 * Declares an empty final class that holds no state or behavior.
 */
package com.evderio.ebookreader.ui;

public final class EmptyUiMarker {
}
