package com.evderio.ebookreader.clouds;

public final class BuildConfig {
}
