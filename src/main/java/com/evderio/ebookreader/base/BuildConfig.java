package com.evderio.ebookreader.base;

public final class BuildConfig {
}
