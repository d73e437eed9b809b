/*
 * Rate-the-app dialog controlled by two values in the "Already Run" preferences: a flag that turns
 * it off for good, and the time of the last reset. newInstance returns a dialog only when the flag
 * is still true and at least five days separate the stored time from now. The very first check
 * only records the time. show removes any dialog under the same tag and shows the new one when
 * there is one. The four buttons open the store page, open the help desk, restart the period, or
 * turn the dialog off.
 */
package com.evderio.ebookreader;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import biz.valnonix.epub3reader.utils.CheckDevice;

import com.evderio.ebookreader.utils.Utils;

public class RateTheAppFragmentDialog extends DialogFragment {
	private static final String KEY_LAST_SHOWN = "com.evderio.ebookreader.widgets.LAST_USED_DATE_IN_MILLIS_KEY";
	private static final String TRY_TO_SHOW_KEY = "com.evderio.ebookreader.widgets.TRY_TO_SHOW_KEY";
	/**
	 * Five days in milliseconds: 1000*60*60*24*5 = 432,000,000, which still fits in an int.
	 */
	private static final int PERIOD_MS = 1000 * 60 * 60 * 24 * 5;

	/**
	 * The app's package name is appended to this to form the store link.
	 */
	private static final String MARKET_URL_ANDROID = "market://details?id=";
	private static final String MARKET_URL_BLACKBERRY = "http://appworld.blackberry.com/webstore/content/55232887";

	public static final String DIALOG_TAG = "ShareTheLove";

	/**
	 * Init the rate-the-app dialog and show it
	 * 
	 * @param fm
	 *            FragmentManager
	 * @param context
	 *            Context
	 * @return the dialog, or null if it should not be shown yet
	 */
	public static RateTheAppFragmentDialog show(FragmentManager fm, Context context) {
		FragmentTransaction ft = fm.beginTransaction();

		// Remove already active dialog
		Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		// A null result means the dialog is not due or has been turned off. In that case show
		// returns null and adds nothing.
		RateTheAppFragmentDialog dlg = newInstance(context);
		if (dlg == null) {
			dlg = null;
		} else {
			dlg.show(ft, DIALOG_TAG);
		}

		return dlg;
	}

	public static RateTheAppFragmentDialog newInstance(Context context) {
		RateTheAppFragmentDialog f = null;
		SharedPreferences settings = context.getSharedPreferences("Already Run", Context.MODE_PRIVATE);
		// Defaults to true, so the dialog keeps being checked until a button calls disableDialog.
		boolean tryShow = settings.getBoolean(TRY_TO_SHOW_KEY, true);
		if (tryShow) {
			long lastUsedDateInMillis = settings.getLong(KEY_LAST_SHOWN, 0);
			long currentDateInMillis = System.currentTimeMillis();
			// With no stored time, the first check saves now and returns null, so the five days
			// count from the first check instead of the dialog showing at once.
			if (lastUsedDateInMillis == 0) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong(KEY_LAST_SHOWN, currentDateInMillis);
				editor.commit();
			} else if (Math.abs(lastUsedDateInMillis - currentDateInMillis) >= PERIOD_MS) {
				f = new RateTheAppFragmentDialog();
				f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
				// Not cancelable, so the dialog closes only through its buttons.
				f.setCancelable(false);
			}
		}

		return f;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity is captured here and used by the click handlers for the preferences and the
		// store intent.
		final Context context = getActivity();

		View root = inflater.inflate(R.layout.dialog_rate_the_app, container, false);

		root.findViewById(R.id.share_the_love_dialog_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Turned off before the store is launched, so it stays off even when no app can
				// open the link.
				disableDialog(context);

				String packageName = context.getPackageName();
				Uri marketUri;
				// BlackBerry devices get a fixed store page instead of the link built from the
				// package name.
				if (CheckDevice.isBlackberryDevice()) {
					marketUri = Uri.parse(MARKET_URL_BLACKBERRY);
				} else {
					marketUri = Uri.parse(MARKET_URL_ANDROID + packageName);
				}

				if (marketUri != null) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(marketUri);
					try {
						context.startActivity(marketIntent);
					} catch (ActivityNotFoundException e) {
						// No app can open the store link; just close the dialog.
					}
				}

				dismiss();
			}
		});

		root.findViewById(R.id.share_the_love_dialog_help_desk_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Utils.showHelpDesk(getActivity());
				disableDialog(context);
			}
		});

		root.findViewById(R.id.share_the_love_dialog_remind_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the current time, so the dialog is due again five days from now.
				resetDialog(context);
				dismiss();
			}
		});

		root.findViewById(R.id.share_the_love_dialog_do_not_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disableDialog(context);
				dismiss();
			}
		});

		return root;
	}

	/**
	 * Restart the reminder period from now
	 */
	private static void resetDialog(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Already Run", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(KEY_LAST_SHOWN, System.currentTimeMillis());
		// commit writes synchronously, so the new time is saved before the dialog is dismissed.
		editor.commit();
	}

	/**
	 * Stop showing the dialog
	 */
	private static void disableDialog(Context context) {
		SharedPreferences settings = context.getSharedPreferences("Already Run", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Once this is false, newInstance returns null without reading the stored time.
		editor.putBoolean(TRY_TO_SHOW_KEY, false);
		editor.commit();
	}
}
