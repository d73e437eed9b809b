/*
 * Stages that drive ReaderSearchController.onSearchModeChanged.
 */
package com.evderio.ebookreader.readers.controllers;

public enum SearchMode {
    STARTED,
    RESTORED_AND_STARTED,
    COMPLETED
}
