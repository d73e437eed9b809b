/*
 * Declares an empty final class with no fields or methods.
 */
package com.evderio.ebookreader.ui;

public final class EmptyUiHolder {
}
