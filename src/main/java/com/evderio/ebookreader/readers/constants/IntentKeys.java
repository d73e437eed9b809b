package com.evderio.ebookreader.readers.constants;

/**
 * Each constant's name() is used as an extra key in bundles and intents.
 */
public enum IntentKeys {
	BOOK,
	READER_PLUGIN,
	APP_PLUGIN,
	TARGET,
	ANNOTATION,
	TARGET_POS,
	TARGET_RANGE,
	CONTENT,
	BUILD_INFO,
	BOOK_ID;
}
