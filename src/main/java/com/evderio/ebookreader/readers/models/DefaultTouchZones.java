/*
 * Declares a public class that has no fields or methods.
 */
package com.evderio.ebookreader.readers.models;

public class DefaultTouchZones {
}
