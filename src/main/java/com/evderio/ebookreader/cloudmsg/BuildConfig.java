package com.evderio.ebookreader.cloudmsg;

public final class BuildConfig
{
}
