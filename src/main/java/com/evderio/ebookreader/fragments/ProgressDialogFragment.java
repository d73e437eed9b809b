/*
 * Shows a full-screen, non-cancelable progress dialog with a transparent background and an
 * optional message. Builder fills the argument bundle and creates the fragment, showProgress
 * replaces any dialog already attached under the same tag, and onCreateDialog reads the bundle to
 * set immersive flags and the message text. A message resource id takes precedence over a plain
 * message string.
 */
package com.evderio.ebookreader.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evderio.ebookreader.readers.base.R;

public class ProgressDialogFragment extends DialogFragment {
	public ProgressDialogFragment() {

	}

	public static class Builder {
		private Bundle arguments = new Bundle();

		public Builder() {

		}

		public Builder setImmersive(boolean value) {
			arguments.putBoolean("ProgressDialogFragment.IMMERSIVE", value);
			return this;
		}

		public ProgressDialogFragment build() {
			ProgressDialogFragment fragment = new ProgressDialogFragment();

			fragment.setArguments(arguments);
			fragment.setRetainInstance(true);

			return fragment;
		}
	}

	public void showProgress(FragmentManager fragmentManager) {
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Removing an earlier dialog with the same tag in the same transaction keeps a second
		// progress dialog from stacking on top.
		Fragment prev = fragmentManager.findFragmentByTag("ProgressDialogFragment");

		if (prev != null) {
			ft.remove(prev);
		}

		// show commits the transaction, which throws IllegalStateException once the host has saved
		// its state; in that case nothing is displayed.
		try {
			super.show(ft, "ProgressDialogFragment");
		} catch (IllegalStateException e) {
			// The dialog is simply not shown
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = requireContext();
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.progress_dialog, null);

		Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(view);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		Bundle arguments = getArguments();
		View container = view.findViewById(R.id.container);
		TextView textView = view.findViewById(R.id.progresTextView);

		// The sticky immersive flags are OR-ed into the container's existing flags, so status and
		// navigation bars stay hidden while the dialog is up.
		if (arguments.getBoolean("ProgressDialogFragment.IMMERSIVE")) {
			container.setSystemUiVisibility(container.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		// A missing key reads as 0, so a resource id wins only when it is positive; otherwise the
		// plain string is used, and with neither the text view is removed from layout.
		int messageResourceId = arguments.getInt("ProgressDialogFragment.MESSAGE_RESOURCE");

		if (messageResourceId > 0) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(messageResourceId);
		} else {
			String message = arguments.getString("ProgressDialogFragment.MESSAGE");

			if (message != null) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(message);
			} else {
				textView.setVisibility(View.GONE);
			}
		}

		return dialog;
	}
}
