/*
 * Declares an empty final class; it has no members at all.
 */
package com.evderio.ebookreader.ui;

public final class EmptyUiShell {
}
