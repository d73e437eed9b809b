package com.evderio.ebookreader;

public final class BuildConfig {
}
