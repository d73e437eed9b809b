package com.evderio.ebookreader.readers.pdf;

public final class BuildConfig {
}
