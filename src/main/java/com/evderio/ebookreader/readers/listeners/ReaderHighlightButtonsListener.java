/*
 * Empty marker interface with no methods, so implementing it adds no behaviour.
 */
package com.evderio.ebookreader.readers.listeners;

public interface ReaderHighlightButtonsListener {}
