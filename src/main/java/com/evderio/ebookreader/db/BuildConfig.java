package com.evderio.ebookreader.db;

public final class BuildConfig {
}
