package com.evderio.ebookreader.readers.epub;

public final class BuildConfig {
}
