package com.evderio.ebookreader.activity;

public class GlobalIntentActions {

	/**
	 * Prefix used for the intent actions below
	 */
	private static final String PREFIX = "com.evderio.ebookreader.";

	/**
	 * Broadcast action asking the reader to close
	 */
	public static final String ACTIVITY_FINISH_READER = PREFIX + "ACTIVITY_FINISH_READER";

	/**
	 * Its value is "com.evderio.ebookreader.ACTIVITY_BOOKSHELF_STARTED".
	 */
	public static final String ACTIVITY_BOOKSHELF_STARTED = PREFIX + "ACTIVITY_BOOKSHELF_STARTED";

}
