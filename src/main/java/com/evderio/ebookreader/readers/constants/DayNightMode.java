package com.evderio.ebookreader.readers.constants;

/**
 * Two reader display modes: DAY and NIGHT.
 */
public enum DayNightMode {
	DAY, NIGHT
}
