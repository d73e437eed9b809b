/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.evderio.ebookreader.settings;

public final class SettingsMarker {}
