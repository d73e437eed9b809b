package com.evderio.ebookreader.utils;

public final class BuildConfig {
}
