/*
 * Anything with a display title; the spinner shows and lists these titles.
 */
package com.evderio.ebookreader.views.inlinespinner;

public interface Titled {
	String getTitle();
}
