/*
 * Keeps a server-supplied date in shared preferences and uses it with the device clock to decide
 * whether a book's expiry date has passed. requestTime queries a randomly picked NTP server
 * through NTPClient and retries on failure; a non-empty response is stored under one preferences
 * key, which getServerDate reads back with a default. isExpired compares the stored date, the
 * device date and the expiry date, all as "dd/MM/yyyy" strings parsed by compareDate.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.evderio.ebookreader.network.EndNetworkActionListener;
import com.evderio.ebookreader.network.NetworkAction;
import com.fenrobex.ebooks.ebookreader.library.NTPClient.NTPClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class UtilsTime {
	protected static final String TAG = "UtilsTime";
	/**
	 * Upper bound on the listener's retries, counted on top of the first request.
	 */
	private static final int ATTEMPT_QUANTITY = 3;

	public static final String DEFAULT_EXPIRY_DATE = "unlimited";
	public static String[] NTP_SERVERS =  {
		"nist1-ny.ustiming.org",
		"nist1-nj.ustiming.org",
		"nist1-pa.ustiming.org",
		"time-a.nist.gov",
		"time-b.nist.gov",
		"nist1.aol-va.symmetricom.com",
		"nist1.columbiacountyga.gov",
		"nist1-atl.ustiming.org",
		"nist1-chi.ustiming.org",
		"nist.expertsmi.com",
		"nist.netservicesgroup.com",
		"nisttime.carsoncity.k12.mi.us",
		"nist1-lnk.binary.net",
		"wwv.nist.gov",
		"time-a.timefreq.bldrdoc.gov",
		"time-b.timefreq.bldrdoc.gov",
		"time-c.timefreq.bldrdoc.gov",
		"time.nist.gov",
		"utcnist.colorado.edu",
		"utcnist2.colorado.edu",
		"ntp-nist.ldsbc.edu",
		"nist1-lv.ustiming.org",
		"time-nw.nist.gov",
		"nist-time-server.eoni.com",
		"nist1.aol-ca.symmetricom.com",
		"nist1.symmetricom.com",
		"nist1-sj.ustiming.org",
		"nist1-la.ustiming.org"
	};
	
	public static void requestTime(final Context context) {
		// Seeded from the clock and shared by the first server pick and every retry pick.
		final Random rnd = new Random(System.currentTimeMillis());
		NTPClient timeRequest = new NTPClient("", new EndNetworkActionListener() {

            private int requestCounter = 0;

			@Override
			public void onEndNetworkOperation(NetworkAction action,
						NetworkAction.Code code) {
				// Each failure below the limit re-executes the same action on a new thread against
				// a random server, which may repeat the last one; once the counter reaches the
				// limit it is reset and the response is processed even though the code is not OK.
				if (code != NetworkAction.Code.OK && requestCounter < ATTEMPT_QUANTITY) {
					// retry with another randomly chosen server
					final String url = NTP_SERVERS[rnd.nextInt(NTP_SERVERS.length)];
					final NetworkAction finalAction = action;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							finalAction.execute(url);
						}
					});
					thread.start();
                    requestCounter++;
                } else {
                    if(requestCounter >= ATTEMPT_QUANTITY) {
                        requestCounter = 0;
                    }
					processResponse(action.getContentAsString(), context);
				}
			}
		});
		String url = NTP_SERVERS[rnd.nextInt(NTP_SERVERS.length)];

		timeRequest.execute(url);
	}

	/**
	 * Formats today's device date with an English locale in the same layout compareDate parses.
	 */
	public static String getCurrentDeviceDate() {
		final String DATE_FORMAT = "dd/MM/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, new Locale("en"));
		String currentDeviceTime = sdf.format(new Date());
		return currentDeviceTime;
	}
	
	public static boolean isExpired(String expiryDate, Context context) {
		// if book does not have date of expiry then it never
		// expires
		boolean isExpired = false;
		if (expiryDate != null && !expiryDate.equals(DEFAULT_EXPIRY_DATE)) {
			String deviceDate = getCurrentDeviceDate();
			String serverDate = getServerDate(context);
			// compareDate(a, b) < 0 means b is earlier than a, so the book counts as expired when
			// the device date is before the stored server date, or when the expiry date is before
			// it; an expiry equal to the server date is not expired.
			if (compareDate(serverDate, deviceDate) < 0 || compareDate(serverDate, expiryDate) < 0) {
				isExpired = true;
			}
		}
		return isExpired;
	}
	
	/**
	 * An empty response is ignored, keeping the previously stored date.
	 */
	private static void processResponse(String serverTime, Context context) {
		if (!serverTime.equals(""))
			storeServerDate(serverTime, context);

	}

	private static void storeServerDate(String serverTime, Context context) {
		SharedPreferences settings = context.getSharedPreferences("Already Run", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("serverTime", serverTime);
		// commit writes synchronously, so the value is persisted before the listener returns.
		editor.commit();
	}

	private static String getServerDate(Context context) {
		// returning server date or default date in case there is none
		final String DEFAULT_SERVER_DATE = "01/01/1970";
		SharedPreferences settings = context.getSharedPreferences("Already Run", 0);
		return settings.getString("serverTime", DEFAULT_SERVER_DATE);
	}

	// Dates are "dd/MM/yyyy"; compares year, then month, then day.
	// returns 0 if "date1" is equal to "date2",
	// a negative value if "date2" is earlier than "date1",
	// a positive value if "date2" is later than "date1"
	private static int compareDate(String date1, String date2) {
		String[] dateString1 = date1.split("/");
		String[] dateString2 = date2.split("/");
		int[] dateInt1 = new int[3];
		int[] dateInt2 = new int[3];

		for (int i = 0; i < 3; i++) {
			dateInt1[i] = Integer.valueOf(dateString1[i]);
			dateInt2[i] = Integer.valueOf(dateString2[i]);
		}

		// Walks from index 2 (year) down to 0 (day) and returns at the first difference; with the
		// same year and month, days 10 and 12 give 12 - 10 = 2. Input with fewer than three parts
		// or non-numeric parts throws.
		for (int j = dateInt1.length - 1; j >= 0; j--) {
			if (dateInt1[j] != dateInt2[j]) {
				return dateInt2[j] - dateInt1[j];
			}
		}
		return 0;
	}

}
