/*
 * Shows a toast described by an incoming broadcast, cancelling the toast this receiver showed
 * before.
 */
package com.evderio.ebookreader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ToastReceiver extends BroadcastReceiver
{
	/**
	 * Last toast shown, kept so that the next broadcast can cancel it first.
	 */
	private Toast toast = null;


	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		String text = intent.getStringExtra("text");
		// A value of 0 means that no resource was given, and it is also the result when the extra
		// is missing.
		int resourceId = intent.getIntExtra("res-id", 0);
		// A missing length becomes 0, which is Toast.LENGTH_SHORT.
		int duration = intent.getIntExtra("length", 0);

		if (toast != null)
			toast.cancel();

		// Text takes priority over a resource id; with neither, nothing is shown and the field is
		// cleared.
		if (text != null)
			toast = Toast.makeText(context, text, duration);
		else
			if (resourceId != 0)
				toast = Toast.makeText(context, resourceId, duration);
			else
				toast = null;

		if (toast != null)
			toast.show();
	}
}
