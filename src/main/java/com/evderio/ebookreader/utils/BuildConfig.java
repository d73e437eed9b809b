package com.evderio.ebookreader.utils;

public final class BuildConfig {
	/** The first commit is the release build (flavor androidProduction). */
	public static final boolean DEBUG = false;
}
