package com.evderio.ebookreader.sync;

public final class BuildConfig {
}
