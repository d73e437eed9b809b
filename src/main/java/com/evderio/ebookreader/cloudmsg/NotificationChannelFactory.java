package com.evderio.ebookreader.cloudmsg;

import android.app.NotificationChannel;

public final class NotificationChannelFactory
{
	/**
	 * NotificationChannel exists only on API 26+. Callers check supportsChannels() first, as
	 * createNotificationChannels does.
	 */
	public static NotificationChannel create(String channelId, CharSequence channelName, int importance)
	{
		return new NotificationChannel(channelId, channelName, importance);
	}
}
