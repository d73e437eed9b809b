/*
 * Wraps Firebase Cloud Messaging behind one shared instance and keeps the registration token
 * cached in EbookReaderPrefs.General. getToken answers from that cache. When the cache is empty,
 * getToken also starts an asynchronous fetch whose listener writes the result back, so a null
 * answer may become a token on a later call. Renewal clears the cache, deletes the current
 * Firebase token and only then fetches a new one. The topic calls subscribe or unsubscribe by each
 * topic's lowercase name.
 */
package com.evderio.ebookreader.cloudmsg;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.cloudmsg.models.Topic;
import com.evderio.ebookreader.utils.SLogBase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMWrapper extends CloudMessagingWrapper
{
	@NonNull
	public static FCMWrapper getInstance()
	{
		// The instance is built during class initialisation, so every caller gets the same object.
		return instance;
	}


	private FCMWrapper()
	{
	}

	// -------------------------------------------------------------------------
	// Constants
	// -------------------------------------------------------------------------

	private final static FCMWrapper instance = new FCMWrapper();


	// -------------------------------------------------------------------------
	// API
	// -------------------------------------------------------------------------

	/**
	 * Returns the deletion's task, or null when it could not be started.
	 */
	@Nullable
	public Task<Void> deleteInstanceId()
	{
		// Only exceptions thrown while starting the deletion reach the catch and become null; a
		// deletion that fails later is reported through the returned task.
		try
		{
			SLogBase.cloudMessagingLog.debug("FCMW.deleteInstanceId()");
			return FirebaseMessaging.getInstance().deleteToken();
		}
		catch (Exception e)
		{
			SLogBase.cloudMessagingLog.error("Cannot delete instance id");
			return null;
		}
	}

	@Nullable
	public String getToken()
	{
		String token = EbookReaderPrefs.General.getNotificationToken();

		// The fetch runs asynchronously, so this call still returns null; the new token is visible
		// only to a later call, after the listener has stored it.
		if (token == null)
		{
			this.sendGenerateTokenEvent();
		}

		// The token itself is not written to the log
		SLogBase.cloudMessagingLog.debug("FCMW.getToken() token: " + (token != null ? "present" : "null"));

		return token;
	}

	public void sendGenerateTokenEvent()
	{
		SLogBase.cloudMessagingLog.debug("FCMW.sendGenerateTokenEvent()");

		// The listener runs once the fetch ends. On failure it logs and returns, and on success it
		// stores the token, so getToken() returns it, and logs whether a token came back.
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
		{
			@Override
			public void onComplete(@NonNull Task<String> task)
			{
				if (!task.isSuccessful())
				{
					SLogBase.cloudMessagingLog.debugFormat("Fetching FCM registration token failed", task.getException());
					return;
				}

				// Get new FCM registration token
				String token = task.getResult();
				// The result is stored as it comes back and replaces any cached value.
				EbookReaderPrefs.General.setNotificationToken(token);

				SLogBase.cloudMessagingLog.debug(" token " + (token != null ? "received" : "null"));
			}
		});
	}

	public void sendRenewTokenEvent()
	{
		SLogBase.cloudMessagingLog.debug("FCMW.sendRenewTokenEvent()");

		// Clearing first means getToken() returns null, and starts its own fetch, while renewal is
		// in progress.
		EbookReaderPrefs.General.clearNotificationToken();
		Task<Void> deletion = this.getInstance().deleteInstanceId();
		if (deletion != null)
		{
			// The fetch is chained on completion of the deletion, whether it succeeded or failed,
			// so it never starts before the deletion has finished.
			deletion.addOnCompleteListener(new OnCompleteListener<Void>()
			{
				@Override
				public void onComplete(@NonNull Task<Void> task)
				{
					FCMWrapper.getInstance().sendGenerateTokenEvent();
				}
			});
		}
		else
		{
			this.getInstance().sendGenerateTokenEvent();
		}
	}

	public void subscribeToTopics(Topic... topics)
	{
		for (final Topic topic : topics)
		{
			SLogBase.cloudMessagingLog.debug("FCMW.subscribeToTopics() topic: " + topic.name());

			// Firebase receives the lowercase name while the logs show the enum name; only success
			// has a listener.
			FirebaseMessaging.getInstance().subscribeToTopic(topic.getLowercaseName()).addOnSuccessListener(new OnSuccessListener<Void>()
			{
				@Override
				public void onSuccess(Void x)
				{
					SLogBase.cloudMessagingLog.debug("FCMW.subscribeToTopics() topic: " + topic.name());
				}
			});
		}
	}

	/**
	 * Forgets the cached token, so the next getToken() asks Firebase for a new one.
	 */
	public void invalidateToken()
	{
		SLogBase.cloudMessagingLog.debug("FCMW.invalidateToken()");

		// Unlike sendRenewTokenEvent, the Firebase token itself is left in place; only the local
		// copy is dropped.
		EbookReaderPrefs.General.clearNotificationToken();
	}

	public void unsubscribeFromTopics(Topic... topics)
	{
		for (Topic topic : topics)
		{
			SLogBase.cloudMessagingLog.debug("FCMW.unsubscribeFromTopics() topic: " + topic.name());

			FirebaseMessaging.getInstance().unsubscribeFromTopic(topic.getLowercaseName());
		}
	}
}
