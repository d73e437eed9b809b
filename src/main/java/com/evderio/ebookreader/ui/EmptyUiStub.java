/*
 * Declares an empty final class with no members or logic.
 */
package com.evderio.ebookreader.ui;

public final class EmptyUiStub {
}
