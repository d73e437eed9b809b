/*
 * Runs the actions behind notification buttons on an IntentService worker thread. createIntent
 * packs an Action and a Download into extras, and onHandleIntent reads them back. It then
 * reschedules or cancels that download's encoded node, opens its book after removing its
 * notification, or shows the main activity. Intents without an action are ignored, and the
 * download-based actions do nothing when the download extra is missing.
 */
package com.evderio.ebookreader.cloudmsg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.cloudmsg.models.Download;

import java.util.Collections;

public class NotificationService extends IntentService
{
	public static Intent createIntent(Context context, Action action, Download download)
	{
		Intent intent = new Intent(context, NotificationService.class);
		intent.putExtra("key_action", action);
		intent.putExtra("notification-download", download);
		return intent;
	}


	public enum Action
	{
		REDOWNLOAD,
		CANCEL,
		OPEN_BOOK,
		OPEN_DOWNLOADS,
	}


	public NotificationService()
	{
		super(null);
	}


	@Override
	protected void onHandleIntent(@Nullable Intent intent)
	{
		if (intent == null || !intent.hasExtra("key_action"))
		{
			return;
		}

		// Both extras come back through Java serialization, so the casts rely on createIntent
		// having stored exactly these types.
		Download download = (Download) intent.getSerializableExtra("notification-download");

		Action action = (Action) intent.getSerializableExtra("key_action");

		EbookReaderAppBase ebookReaderAppBase = EbookReaderAppBase.getInstance();

		switch (action)
		{
			case REDOWNLOAD:
			{
				if (download != null)
				{
					// Reschedules with the download's own timestamp and a one-element list holding
					// its node.
					ebookReaderAppBase.getDownloadScheduler().schedule(this, download.timestamp, Collections.singletonList(download.encodedCompositeNode));
				}
				break;
			}
			case OPEN_BOOK:
			{
				if (download != null)
				{
					UtilNotification.cancelNotification(this, download.baseData.notificationId);

					ebookReaderAppBase.openBookFromEncodedNode(download.encodedCompositeNode);
				}
				break;
			}

			case CANCEL:
			{
				if (download != null)
				{
					ebookReaderAppBase.getDownloadScheduler().cancel(this, Collections.singletonList(download.encodedCompositeNode));
				}
				break;
			}
			case OPEN_DOWNLOADS:
			{
				ebookReaderAppBase.showMainActivity();

				break;
			}
		}
	}
}
