package com.cyneren.ebooks.ebookreader.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.R;

/**
 * This UI class is used to handle notification messages.
 */
public class MsgManager
{
	/**
	 * If for some reason problems with Market are detected, want to show user the message like this
	 */
	public static final String NOT_MARKET_ERROR = "Please check do you have Android Market app on your device?";

	/**
	 * Shows up the message to the user.
	 *
	 * @param context
	 * @param text
	 */
	public static void showToast(final Context context, final String text)
	{
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

		toast.setGravity(Gravity.CENTER, 0, 0);
		final LinearLayout toastView = (LinearLayout) toast.getView();
		final TextView toastMessage = (TextView) toastView.getChildAt(0);
		toastMessage.setGravity(Gravity.CENTER_HORIZONTAL);

		toast.show();
	}

	/**
	 * Shows up the message to the user.
	 *
	 * @param text
	 */
	public static void showLongToast(final String text)
	{
		final Context appContext = EBookReaderApplication.getAppContext();
		final Toast toast = Toast.makeText(appContext, "", Toast.LENGTH_LONG);
		final LayoutInflater layoutInflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View toastView = layoutInflater.inflate(R.layout.toast_error_parce_book, null);
		final TextView messageText = (TextView) toastView.findViewById(R.id.textMessage);
		messageText.setText(text);
		toast.setView(toastView);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

}
