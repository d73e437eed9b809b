/*
 * Declares an empty final class with no fields or methods.
 */
package com.evderio.ebookreader.getbooks;

public final class GetBooksEmptyHolder {
}
