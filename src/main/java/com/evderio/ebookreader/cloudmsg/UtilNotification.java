/*
 * Builds, posts and removes the app's status-bar notifications and reads notification intents
 * back. buildNotification maps a NotificationType to a Group and, from API 26, a Channel, and
 * builds the notification with the matching builder and a large icon chosen from the payload. It
 * posts the group's summary under its fixed id when none is active, then posts the notification
 * under its own id. cancelNotification finds the group of an active notification before cancelling
 * it and removes the summary once too few members remain. handleNotificationIntent passes the
 * "notification-type" extra to a callback, and its Activity overload ends the activity, returning
 * a copy of the intent.
 */
package com.evderio.ebookreader.cloudmsg;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.cloudmsg.builders.BaseNotificationBuilder;
import com.evderio.ebookreader.cloudmsg.builders.BundleNotificationBuilder;
import com.evderio.ebookreader.cloudmsg.builders.DownloadNotificationBuilder;
import com.evderio.ebookreader.cloudmsg.builders.PromotionNotificationBuilder;
import com.evderio.ebookreader.cloudmsg.models.Download;
import com.evderio.ebookreader.cloudmsg.models.Message;
import com.evderio.ebookreader.cloudmsg.models.NotificationInfo;
import com.evderio.ebookreader.utils.SLogBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import rx.functions.Action1;

public class UtilNotification
{
	private UtilNotification()
	{
	}

	@NonNull
	private static NotificationManager getNotificationManager(@NonNull Context context)
	{
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@DrawableRes
	private static int getAppLogoRes()
	{
		return R.drawable.statusbar_ic_app_logo;
	}


	/**
	 * Notification channels are new on API 26.
	 * There is no need to create a notification channel on older versions of Android.
	 */
	@ChecksSdkIntAtLeast(api = Build.VERSION_CODES.O)
	public static boolean supportsChannels()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
	}

	/**
	 * Each constant becomes one NotificationChannel in createNotificationChannels, while
	 * getChannel only hands out PROMOTIONS or DOWNLOADS. The system keeps user settings per
	 * channel id, so changing an id creates a new channel.
	 */
	public enum Channel
	{
		GENERAL(
				"general_id", "General", NotificationManager.IMPORTANCE_LOW
		),

		PROMOTIONS(
				"promotions_id", "Promotions", NotificationManager.IMPORTANCE_DEFAULT
		),

		DOWNLOADS(
				"downloads_id", "Downloads", NotificationManager.IMPORTANCE_LOW
		);

		public final String channelId;
		/** The channel id under the name GetBooksService reads. */
		public final String id;
		public final String channelName;
		public final int importance;

		Channel(String channelId, String channelName, int importance)
		{
			this.channelId = channelId;
			// id always holds the same string as channelId.
			this.id = channelId;
			this.channelName = channelName;
			this.importance = importance;
		}
	}

	/**
	 * Each group's summary is posted under its fixed negative id. getGroupName, for example
	 * DOWNLOADS to "downloads", is what isInGroup and fromName compare against
	 * Notification.getGroup().
	 */
	public enum Group
	{
		PROMOTION(-3),
		DOWNLOADS(-4);

		private final int notificationId;

		Group(final int notificationId)
		{
			this.notificationId = notificationId;
		}

		public String getGroupName()
		{
			return this.name().toLowerCase(Locale.ENGLISH);
		}

		/**
		 * Matching ignores case; an unknown name, or the null group of an ungrouped notification,
		 * yields null rather than a Group.
		 */
		public static Group fromName(String groupName)
		{
			for (Group group : Group.values())
			{
				if (group.getGroupName().equalsIgnoreCase(groupName))
				{
					return group;
				}
			}

			return null;
		}

		public int getNotificationId()
		{
			return this.notificationId;
		}
	}

	public enum NotificationType
	{
		PROMOTION,
		DOWNLOAD
	}

	/**
	 * The copy keeps only the action and the extras, so component, data, flags and categories are
	 * not carried over; a null intent gives an empty one.
	 */
	public static Intent copyIntent(Intent intent)
	{
		Intent newIntent;

		if (intent == null)
		{
			newIntent = new Intent();
		}
		else
		{
			newIntent = new Intent(intent.getAction()).replaceExtras(intent);
		}

		return newIntent;
	}

	public static void finishWithResult(Activity activity, Intent intent)
	{
		activity.setResult(Activity.RESULT_OK, copyIntent(intent));
		activity.finish();
	}


	/**
	 * Picks a drawable by download state and scales it, without filtering, to the platform's
	 * large-icon size, with the pixel dimensions truncated to int.
	 */
	private static Bitmap createDownloadIcon(Context context, Download.State state)
	{
		Resources res = context.getResources();
		int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

		int resource = 0;

		switch (state)
		{
			case COMPLETED:
				resource = R.drawable.notif_ic_download_success;
				break;
			case DOWNLOADING:
				resource = R.drawable.notif_ic_downloading;
				break;
			case ERROR:
				resource = R.drawable.notif_ic_download_failed;
				break;
		}

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resource);
		Bitmap scaledIcon = Bitmap.createScaledBitmap(largeIcon, width, height, false);

		return scaledIcon;
	}


	private static Bitmap createMessageIcon(Context context)
	{
		Resources res = context.getResources();
		int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

		int resource = R.drawable.notification_large;

		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resource);
		Bitmap scaledIcon = Bitmap.createScaledBitmap(largeIcon, width, height, false);

		return scaledIcon;
	}


	/**
	 * Download is checked before Message; any other NotificationInfo type throws, which stops
	 * buildNotification before anything is posted.
	 */
	private static Bitmap loadImage(Context context, NotificationInfo notificationInfo)
	{
		if (notificationInfo instanceof Download)
		{
			return createDownloadIcon(context, ((Download) notificationInfo).getState());
		}
		else if (notificationInfo instanceof Message)
		{
			return createMessageIcon(context);
		}

		throw new RuntimeException("Cannot get image for: " + notificationInfo);
	}


	private static Group getGroup(NotificationType notificationType)
	{
		// Every type other than DOWNLOAD falls into the PROMOTION group.
		return notificationType == NotificationType.DOWNLOAD ? Group.DOWNLOADS : Group.PROMOTION;
	}

	@Nullable
	private static Channel getChannel(NotificationType notificationType)
	{
		// Below API 26 there is no channel, so the builder gets a null channel id.
		if (!supportsChannels())
		{
			return null;
		}

		return notificationType == NotificationType.DOWNLOAD ? Channel.DOWNLOADS : Channel.PROMOTIONS;
	}

	public static void createNotificationChannels(Context context)
	{
		if (!supportsChannels())
		{
			return;
		}

		NotificationManager notificationManager = getNotificationManager(context);

		// Creates one channel per Channel constant and registers them all in a single call;
		// registering an existing id again does not reset the importance the user chose.
		List<NotificationChannel> channels = StreamSupport
				.stream(Arrays.asList(Channel.values()))
				.map(UtilNotification::createChannel)
				.collect(Collectors.toList());

		notificationManager.createNotificationChannels(channels);
	}

	private static NotificationChannel createChannel(Channel channel)
	{
		ChannelPreloader.preload();

		return NotificationChannelFactory.create(channel.channelId, channel.channelName, channel.importance);
	}

	@Nullable
	private static String getChannelId(@Nullable Channel channel)
	{
		return channel == null || !supportsChannels() ? null : channel.channelId;
	}

	/**
	 * The notification type picks both the builder and the cast of the payload, so a DOWNLOAD type
	 * with a Message payload fails with a ClassCastException. The large icon is loaded first, so
	 * an unsupported payload throws before any builder exists.
	 */
	private static <T extends NotificationInfo> Notification createNotification(Context context, NotificationType notificationType, T notificationInfo, @Nullable Group group, @Nullable Channel channel)
	{
		Bitmap largeImage = loadImage(context, notificationInfo);

		BaseNotificationBuilder builder;

		switch (notificationType)
		{
			case DOWNLOAD:
			{
				builder = new DownloadNotificationBuilder(context, (Download) notificationInfo);
				break;
			}
			case PROMOTION:
			{
				builder = new PromotionNotificationBuilder(context, (Message) notificationInfo);
				break;
			}
			default:
			{
				throw new RuntimeException("Cannot create notification builder for type: " + notificationType);
			}
		}

		builder.setChannelId(getChannelId(channel));
		builder.setGroup(group);

		builder.setTargetClass(EbookReaderAppBase.getInstance().getLaunchActivity());

		return builder
				.setLargeIcon(largeImage)
				.setSmallIcon(R.drawable.statusbar_ic_app_logo)
				.build();
	}

	private static void cancelNotificationById(Context context, int notificationId)
	{
		NotificationManagerCompat managerCompat = getCompatManager(context);
		managerCompat.cancel(notificationId);
	}

	private static boolean hasId(int notificationId, StatusBarNotification statusBarNotification)
	{
		return statusBarNotification.getId() == notificationId;
	}

	/**
	 * Cancel a group if all the other notifications were canceled by the user.
	 *
	 * @param context         The context
	 * @param group           The current notification group
	 * @param notificationId The id of the cancelled notification
	 */
	private static void cancelGroupIfDismissed(Context context, Group group, int notificationId)
	{
		NotificationManager notificationManager = getNotificationManager(context);
		List<StatusBarNotification> barNotifications = getActiveNotifications(notificationManager);

		// A null group leaves nothing to clean up.
		if (group != null && isGroupDismissed(barNotifications, group, notificationId))
		{
			cancelNotificationById(context, group.getNotificationId());
		}
	}

	private static List<StatusBarNotification> getActiveNotifications(NotificationManager notificationManager)
	{
		List<StatusBarNotification> notifications = new ArrayList<>();

		// Returns a fixed-size list view of the manager's current snapshot.
		return Arrays.asList(notificationManager.getActiveNotifications());
	}

	private static boolean isSameId(int notificationId, Integer statusBarNotificationId)
	{
		// Comparing with an int unboxes the Integer, so values are compared, not object
		// identities.
		return statusBarNotificationId == notificationId;
	}

	private static boolean isInGroup(Group group, StatusBarNotification notification)
	{
		String targetGroup = notification.getNotification().getGroup();
		// Notifications without a group key never match, and the key is compared ignoring case.
		return targetGroup != null && targetGroup.equalsIgnoreCase(group.getGroupName());
	}


	/**
	 * Counts every active notification whose group key matches. Example: after cancelling #12, if
	 * the snapshot still lists #12 the threshold is 2. Then #12 plus one other member gives 2 and
	 * the group counts as dismissed, while #12 plus two others gives 3 and it stays. If #12 is
	 * already gone, a single remaining match is enough.
	 */
	private static boolean isGroupDismissed(List<StatusBarNotification> barNotifications, Group group, int notificationId)
	{
		boolean cancelledIdStillListed = StreamSupport
				.stream(barNotifications)
				.map(StatusBarNotification::getId)
				.anyMatch(id -> isSameId(notificationId, id));

		// The cancelled notification may still be listed next to the group summary
		int dismissedThreshold;

		if (cancelledIdStillListed)
		{
			SLogBase.notificationsLog.debug("Notification #" + notificationId + " isn't deleted from the list");
			dismissedThreshold = 2;
		}
		else
		{
			dismissedThreshold = 1;
		}

		long count = StreamSupport
				.stream(barNotifications)
				.filter(s -> isInGroup(group, s))
				.count();

		return count <= dismissedThreshold;
	}

	/**
	 * Handle cancellation
	 */
	public static void cancelNotification(Context context, int notificationId)
	{
		NotificationManager notificationManager = getNotificationManager(context);

		// Optional.of requires a non-null manager.
		Optional<NotificationManager> notificationManagerOptional = Optional.of(notificationManager);
		Optional<List<StatusBarNotification>> notificationsOptional = notificationManagerOptional.map(UtilNotification::getActiveNotifications);
		// The group is looked up while the notification is still active, because after the cancel
		// it may already be missing from the list. The nested Optional from findGroupOf is
		// flattened to a plain Optional<Group>.
		Optional<Group> groupOptional = notificationsOptional
				.map(list -> findGroupOf(notificationId, list))
				.filter(Optional::isPresent)
				.map(Optional::get);

		// Cleanup then takes a fresh snapshot, which may still list the cancelled id;
		// isGroupDismissed allows for that.
		cancelNotificationById(context, notificationId);

		groupOptional.ifPresent(group -> cleanupGroup(context, notificationId, group));
	}

	private static void cleanupGroup(Context context, int notificationId, Group group)
	{
		cancelGroupIfDismissed(context, group, notificationId);
	}

	/**
	 * Finds the first active notification with this id whose group key names a Group, skipping
	 * ungrouped notifications and unknown keys. buildNotification passes the summary's id here to
	 * learn whether the summary is showing.
	 */
	private static Optional<Group> findGroupOfNotification(List<StatusBarNotification> statusBarNotifications, int notificationId)
	{
		return StreamSupport
				.stream(statusBarNotifications)
				.filter(sbn -> hasId(notificationId, sbn))
				.map(StatusBarNotification::getNotification)
				.map(Notification::getGroup)
				.map(Group::fromName)
				.filter(Objects::nonNull)
				.findFirst();
	}

	private static Optional<Group> findGroupOf(int notificationId, List<StatusBarNotification> statusBarNotifications)
	{
		return findGroupOfNotification(statusBarNotifications, notificationId);
	}

	/**
	 * Handle new notifications
	 *
	 * @param notificationInfo to be shown in the notification.
	 * @param <T>              Type that extends NotificationInfo
	 */
	public static <T extends NotificationInfo> void buildNotification(Context context, T notificationInfo, NotificationType notificationType)
	{
		Group group = getGroup(notificationType);
		Channel channel = getChannel(notificationType);

		Notification notification = createNotification(context, notificationType, notificationInfo, group, channel);

		NotificationManager notificationManager = getNotificationManager(context);
		List<StatusBarNotification> activeNotifications = getActiveNotifications(notificationManager);

		// The summary counts as present only when it is active and its group key maps back to this
		// Group.
		Optional<Group> groupOptional = findGroupOfNotification(activeNotifications, group.getNotificationId());

		boolean hasGroup = groupOptional.isPresent();

		if (!hasGroup)
		{
			// The summary is posted before the member notification, and only when none is active.
			Notification groupNotification = new BundleNotificationBuilder(context, group, channel)
					.setSmallIcon(getAppLogoRes())
					.build();

			NotificationManagerCompat notificationManagerCompat = getCompatManager(context);
			notificationManagerCompat.notify(group.getNotificationId(), groupNotification);
		}

		NotificationManagerCompat notificationManagerCompat = getCompatManager(context);
		// Posting again under an existing id replaces that notification instead of adding another.
		notificationManagerCompat.notify(notificationInfo.baseData.notificationId, notification);
	}

	private static NotificationManagerCompat getCompatManager(Context context)
	{
		NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
		return notificationManagerCompat;
	}


	public static boolean handleNotificationIntent(Intent intent, @NonNull Action1<NotificationType> handlePromotionOperation)
	{
		// Returns true only when the intent is non-null, carries a non-null "notification-type"
		// value and the callback has run; otherwise the callback is skipped and false comes back.
		return Optional
				.ofNullable(intent)
				.filter(UtilNotification::hasNotificationType)
				.map(UtilNotification::extractNotificationType)
				.filter(Optional::isPresent)
				.map(Optional::get)
				.map(type -> invokeAction(handlePromotionOperation, type))
				.orElse(false);
	}

	private static Boolean invokeAction(Action1<NotificationType> handlePromotionOperation, NotificationType type)
	{
		handlePromotionOperation.call(type);
		// TRUE marks that the callback ran, which the caller's orElse(false) tells apart from the
		// case with no type.
		return Boolean.TRUE;
	}

	private static Optional<NotificationType> extractNotificationType(Intent intent)
	{
		return Optional
				.ofNullable(intent)
				.filter(UtilNotification::hasTypeExtra)
				.map(UtilNotification::getNotificationType);
	}

	private static NotificationType getNotificationType(Intent intent)
	{
		// The cast assumes the extra was stored as a NotificationType; any other serializable
		// value throws ClassCastException.
		return (NotificationType) intent.getSerializableExtra("notification-type");
	}

	private static boolean hasTypeExtra(Intent intent)
	{
		return intent != null && intent.hasExtra("notification-type");
	}


	public static boolean hasNotificationType(Intent intent)
	{
		boolean isNotificationType = intent != null && intent.hasExtra("notification-type");

		return isNotificationType;
	}

	public static int getStoredNotificationId()
	{
		return EbookReaderPrefs.General.nextNotificationId();
	}

	/**
	 * A notification intent that reaches an activity started for a result is handed back to the
	 * caller as that result.
	 */
	public static boolean handleNotificationIntent(Activity activity, Intent intent)
	{
		// The callback ignores the type and finishes the activity with RESULT_OK and a copy of
		// this intent.
		return handleNotificationIntent(intent, type -> finishWithResult(activity, intent));
	}
}
