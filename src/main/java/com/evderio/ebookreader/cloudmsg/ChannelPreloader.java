/*
 * Offers a static preload() hook whose body is empty, so calls do nothing.
 */
package com.evderio.ebookreader.cloudmsg;

public final class ChannelPreloader
{
	public static void preload()
	{
	}
}
