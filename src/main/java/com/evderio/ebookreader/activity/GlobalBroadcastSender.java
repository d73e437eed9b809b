/*
 * Sends app-wide broadcasts with GlobalIntentActions actions. One asks the reader to finish and
 * the other announces that the bookshelf started; neither intent carries extras.
 */
package com.evderio.ebookreader.activity;

import android.content.Context;
import android.content.Intent;

public class GlobalBroadcastSender {

	public static void finishReader(Context context) {
		final Intent intent = new Intent(GlobalIntentActions.ACTIVITY_FINISH_READER);
		context.sendBroadcast(intent);
	}

	public static void notifyBookshelfStarted(Context context) {
		final Intent intent = new Intent(GlobalIntentActions.ACTIVITY_BOOKSHELF_STARTED);
		context.sendBroadcast(intent);
	}

}
