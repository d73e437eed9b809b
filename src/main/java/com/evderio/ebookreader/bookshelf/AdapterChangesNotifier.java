/*
 * Declares an empty public class with no state or behavior of its own.
 */
package com.evderio.ebookreader.bookshelf;

public class AdapterChangesNotifier
{
}
