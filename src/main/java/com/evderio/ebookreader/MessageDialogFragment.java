package com.evderio.ebookreader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class MessageDialogFragment extends DialogFragment {
	public static final String DIALOG_TAG = "Message";
	private static final String KEY_LAST_SHOWN = "MESSAGE_LAST_SHOWN_";

	private String mMessage;
	private Runnable mOnClose;
	
	/**
	 * Returns whether message id is due, and records a due call under a per-id key in "Already
	 * Run". With period 0 the message shows once: the first call reads the default 0 and stores
	 * -1, and later calls read -1 and return false.
	 */
	public static boolean shouldShow(Context context, int id, long period) {
		boolean result;
		final String key = KEY_LAST_SHOWN + id;
		SharedPreferences settings = context.getSharedPreferences("Already Run", Context.MODE_PRIVATE);
		long lastUsedDateInMillis = settings.getLong(key, 0);
		long currentDateInMillis = System.currentTimeMillis();
		if (period == 0) {
			result = (lastUsedDateInMillis >= 0) ? true : false;
			currentDateInMillis = -1;
		} else {
			// Only a call that returns true stores the current time, so the period counts from the
			// last time the message was due.
			result = ((currentDateInMillis - lastUsedDateInMillis) >= period) ? true : false;
		}

		if (result) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putLong(key, currentDateInMillis);
			editor.commit();
		}

		return result;
	}

	public static MessageDialogFragment show(FragmentManager fm, Context context, String message) {
		return show(fm, context, message, null);
	}

	/**
	 * Any dialog with the same tag is removed in the transaction that shows the new one.
	 */
	public static MessageDialogFragment show(FragmentManager fm, Context context, String message, Runnable onClose) {
		FragmentTransaction ft = fm.beginTransaction();
		// Remove already active dialog
		Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}

		MessageDialogFragment dlg = newInstance(context, message, onClose);
		if (dlg == null) {
			dlg = null;
		} else {
			dlg.show(ft, DIALOG_TAG);
		}

		return dlg;
	}

	/**
	 * Message and callback live only in fields, so a fragment the system recreates has both null.
	 * It is not cancelable, so only the OK button closes it.
	 */
	public static MessageDialogFragment newInstance(Context context, String message, Runnable onClose) {
		MessageDialogFragment dlg = new MessageDialogFragment();
		dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
		dlg.setCancelable(false);
		dlg.mMessage = message;
		dlg.mOnClose = onClose;
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_message, container, false);

		((TextView) root.findViewById(R.id.message)).setText(mMessage);
		root.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The callback runs after dismiss is requested.
				dismiss();
				if (mOnClose != null) {
					mOnClose.run();
				}
			}
		});

		return root;
	}
}
