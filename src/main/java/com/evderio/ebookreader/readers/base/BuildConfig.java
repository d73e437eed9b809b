package com.evderio.ebookreader.readers.base;

public final class BuildConfig {
}
