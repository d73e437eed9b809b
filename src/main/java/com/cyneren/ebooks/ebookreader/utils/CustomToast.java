/*
 * Shows a long, screen-centred toast built from a custom layout. The constructor inflates the view
 * once and keeps its message view, so each show(String) only swaps the text before displaying.
 */
package com.cyneren.ebooks.ebookreader.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evderio.ebookreader.R;

public class CustomToast extends Toast
{
	private final TextView mMessageText;

	public CustomToast(final Context context)
	{
		super(context);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.toast_error_parce_book, null);
		this.setView(view);
		setGravity(Gravity.CENTER, 0, 0);
		setDuration(Toast.LENGTH_LONG);

		mMessageText = (TextView) view.findViewById(R.id.textMessage);
		mMessageText.setPadding(10, 0, 10, 0);
	}

	public void show(final String text)
	{
		// The text is set before super.show(), so one instance can be reused for different
		// messages.
		mMessageText.setText(text);
		super.show();
	}
}
