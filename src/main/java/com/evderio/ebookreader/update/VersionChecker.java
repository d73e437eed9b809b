/*
 * Downloads a JSON document and extracts several things from it: version-code-to-name mappings,
 * the release entry for this device's platform, and the messages and feature flags whose version
 * conditions match the installed version code. refresh does blocking network reads, and only one
 * refresh runs at a time. Its results are swapped in under the object's monitor, and the
 * synchronized getters read them from there. Features with no server value fall back to their enum
 * default.
 */
package com.evderio.ebookreader.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;

import biz.valnonix.epub3reader.utils.CheckDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionChecker {

	/**
	 * Source of the JSON document that refresh parses.
	 */
	private static final String VERSION_URL = "https://updates.example/app/android.txt";

	/**
	 * Keys inside "releases"; one is chosen according to the device type.
	 */
	private static final class Platforms {
		public static final String ANDROID = "android";
		public static final String KINDLE = "kindle";
		public static final String BLACKBERRY = "blackberry";
	}

	private static final class Tokens {
		public static final String VERSIONS = "versions";
		public static final String CODE = "code";
		public static final String NAME = "name";

		public static final String RELEASES = "releases";
		public static final String VERSION = "version";
		public static final String URL = "url";
		public static final String NOTIFY = "notify"; // may be true or false


		public static final String MESSAGES = "messages";
		public static final String ID = "id";
		public static final String TEXT = "text";
		public static final String PERIOD = "period";
		public static final String FEATURES = "features";
		public static final String ENABLED = "enabled";

		public static final String CONDITIONS = "conditions";
		public static final String EQUAL = "equal";
		public static final String GREATER_THAN = "greater_than";
		public static final String LESS_THAN = "less_than";
	}

	/**
	 * One server message that passed its conditions. The period is 0 when the JSON gives none,
	 * since optLong defaults to 0.
	 */
	public static class Message {
		public int id;
		public String text;
		public long period;

		public Message(int id, String text, long period) {
			this.id = id;
			this.text = text;
			this.period = period;
		}
	}

	/**
	 * Features the server can switch on or off. The constructor argument is used whenever the
	 * server gives no value.
	 */
	public enum AppFeature {
		ANNOTATIONS_SYNC_OLD(true);

		private final boolean mByDefault;

		private AppFeature(boolean byDefault) {
			this.mByDefault = byDefault;
		}

		public boolean isEnabledByDefault() {
			return this.mByDefault;
		}
	}

	/**
	 * Taken with tryLock, so a concurrent refresh returns instead of waiting.
	 */
	private Lock mRefreshLock = new ReentrantLock();

	private Context mContext;
	/**
	 * Version code to display name, filled from the "versions" array.
	 */
	private SparseArray<String> mVersionNames;
	private int mReleaseVersion;
	private String mReleaseUrl;
	private boolean mReleaseNotify;

	private List<Message> mMessages;
	private Map<AppFeature, Boolean> mFeatures;

	public VersionChecker(Context context) {
		this.mContext = context;
		this.mVersionNames = new SparseArray<String>();
		this.mMessages = new ArrayList<Message>();
		this.mFeatures = new HashMap<AppFeature, Boolean>();
	}

	public void refresh() {
		// If another thread is already refreshing, this call returns at once without touching any
		// state.
		if (!mRefreshLock.tryLock()) {
			return;
		}

		// Filled into new collections that replace the old ones when the fetch ends, so after a failure
		// the lists stay empty and features fall back to defaults. Release fields are not cleared and
		// keep earlier values.
		SparseArray<String> newVersionNames = new SparseArray<String>();
		List<Message> newMessages = new ArrayList<Message>();
		Map<AppFeature, Boolean> newFeatures = new HashMap<AppFeature, Boolean>();

		HttpURLConnection connection = null;
		try {
			URL url = new URL(VERSION_URL);

			connection = (HttpURLConnection) url.openConnection();
			// A connect timeout of 4 s and a read timeout of 2 s. Exceeding either throws an
			// IOException, which is caught below.
			connection.setConnectTimeout(4000);
			connection.setReadTimeout(2000);

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();

			String line;
			// readLine drops line breaks, so the lines are joined directly before parsing.
			while ((line = reader.readLine()) != null) {
				builder.append(line);
			}

			JSONObject object = new JSONObject(builder.toString());

			// versions
			JSONArray versions = object.optJSONArray(Tokens.VERSIONS);
			if (versions != null) {
				for (int i = 0; i < versions.length(); ++i) {
					JSONObject version = versions.optJSONObject(i);
					// A missing code reads as 0. If two entries share a code, SparseArray.put
					// keeps the later one.
					int code = version.optInt(Tokens.CODE);
					String name = version.optString(Tokens.NAME);

					newVersionNames.put(code, name);
				}
			}

			// releases
			JSONObject releases = object.optJSONObject(Tokens.RELEASES);
			if (releases != null) {
				String platformToken = null;
				// Kindle is checked before BlackBerry; any other device uses the "android"
				// release.
				if (CheckDevice.isKindleDevice()) {
					platformToken = Platforms.KINDLE;
				} else if (CheckDevice.isBlackberryDevice()) {
					platformToken = Platforms.BLACKBERRY;
				} else {
					platformToken = Platforms.ANDROID;
				}

				JSONObject release = releases.optJSONObject(platformToken);

				if (release != null) {
					int version = release.optInt(Tokens.VERSION);
					String releaseUrl = release.optString(Tokens.URL);
					boolean notify = release.optBoolean(Tokens.NOTIFY);

					// The three release fields are written together under the same monitor that
					// their getters take.
					synchronized (this) {
						mReleaseVersion = version;
						mReleaseUrl = releaseUrl;
						mReleaseNotify = notify;
					}
				}
			}

			// The installed versionCode, or 0 if the package is not found. Message and feature
			// conditions are compared against it.
			int deviceVersion = this.getCurrentVersion();
			
			// messages
			JSONArray messages = object.optJSONArray(Tokens.MESSAGES);
			if (messages != null) {
				for (int i = 0; i < messages.length(); ++i) {
					JSONObject message = messages.optJSONObject(i);

					// An entry without a conditions object matches, because defaultResult is true.
					boolean matches = matchConditions(deviceVersion, message.optJSONObject(Tokens.CONDITIONS), true);
					if (matches) {
						int id = message.optInt(Tokens.ID);
						String text = message.optString(Tokens.TEXT);
						long period = message.optLong(Tokens.PERIOD);
						if (!TextUtils.isEmpty(text))
						newMessages.add(new Message(id, text, period));
					}
				}
			}

			// features
			JSONArray features = object.optJSONArray(Tokens.FEATURES);
			if (features != null) {
				for (int i = 0; i < features.length(); ++i) {
					JSONObject featureObject = features.optJSONObject(i);

					boolean matches = matchConditions(deviceVersion, featureObject.optJSONObject(Tokens.CONDITIONS), true);
					if (matches) {
						String name = featureObject.optString(Tokens.NAME);
						if (!TextUtils.isEmpty(name)) {
							boolean enabled = featureObject.optBoolean(Tokens.ENABLED);
							// valueOf throws IllegalArgumentException for a name with no
							// AppFeature. Such names are skipped and the remaining features are read.
							try {
								// Uppercasing with a fixed English locale keeps the case mapping
								// the same on every device, so "annotations_sync_old" maps to
								// ANNOTATIONS_SYNC_OLD.
								AppFeature feature = AppFeature. valueOf(AppFeature. class, name.toUpperCase(Locale.ENGLISH));
								// If the same feature appears more than once, the later matching
								// entry overwrites the earlier one.
								newFeatures.put(feature, enabled);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
			
		} catch (JSONException e) {
			e.printStackTrace();

		} finally {
			if (connection != null) {
				connection.disconnect();
			}

			synchronized (this) {
				mVersionNames = newVersionNames;
				mMessages = newMessages;
				mFeatures = newFeatures;
			}

			// Unlocking in finally releases the lock even when an uncaught runtime exception ends
			// refresh.
			mRefreshLock.unlock();
		}
	}

	public synchronized String getVersionNameByVersionCode(int code) {
		// Returns null for a code that the last refresh did not list.
		return (mVersionNames == null) ? null : mVersionNames.get(code);
	}

	public synchronized int getReleaseVersion() {
		return mReleaseVersion;
	}

	public synchronized String getReleaseUrl() {
		return mReleaseUrl;
	}

	public synchronized boolean shouldProposeUpdate() {
		// The server flag must be set and the release must be newer than the installed version.
		// Before any successful release fetch, both fields are false and 0, so this returns false.
		return mReleaseNotify && (mReleaseVersion > getCurrentVersion());
	}

	public synchronized List<Message> getMessages() {
		// This returns the live list, which the next refresh replaces with a new one.
		return mMessages;
	}

	public synchronized boolean isFeatureEnabled(AppFeature feature) {
		// A value from the server wins; otherwise the enum default is used. After a failed refresh
		// the map is empty, so every feature uses its default.
		Boolean result = mFeatures.get(feature);
		if (result != null) {
			return result.booleanValue();
		} else {
			return feature.isEnabledByDefault();
		}
	}

	// utils

	private static boolean matchConditions(int deviceVersion, JSONObject conditions, boolean defaultResult) {
		// A "never" key of any value rejects the entry. Each of equal, greater_than and less_than
		// is checked only when present and non-negative, and every present check must pass. For
		// example, greater_than 10 with less_than 20 accepts version 15 but rejects 10 and 20. A
		// null conditions object returns defaultResult.
		if (conditions != null) {
			if (conditions.opt("never") != null) {
				// never
				return false;
			}

			// The default of -1 turns a check off when its key is absent.
			int equal = conditions.optInt(Tokens.EQUAL, -1);
			if (equal >= 0 && deviceVersion != equal) {
				// not equal
				return false;
			}

			int greaterThan = conditions.optInt(Tokens.GREATER_THAN, -1);
			if (greaterThan >= 0 && deviceVersion <= greaterThan) {
				// not greater than
				return false;
			}

			int lessThan = conditions.optInt(Tokens.LESS_THAN, -1);
			if (lessThan >= 0 && deviceVersion >= lessThan) {
				// not less than
				return false;
			}

			return true;

		} else {
			return defaultResult;
		}
	}

	private int getCurrentVersion() {
		int val = 0;
		
		try {
			// Stays 0 if NameNotFoundException is thrown.
			val = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return val;
	}

}
