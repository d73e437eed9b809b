/*
 * Shows a non-cancelable, full-screen loading dialog whose options come from the arguments bundle.
 * Builder fills that bundle with the options, and onCreateDialog reads them to choose the message,
 * immersive flags and background. show(FragmentManager) adds the dialog only when no fragment with
 * its tag is present, so repeated calls do not stack dialogs.
 */
package biz.valnonix.epub3reader.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.TextView;

import biz.valnonix.epub3reader.R;

public class ProgressDialogFragment extends DialogFragment {

	private static final String TAG = "ProgressDialogFragment";

	/**
	 * Bundle keys are prefixed with TAG so they cannot collide with other argument keys.
	 */
	private static final String BUNDLE_MESSAGE = TAG + ".MESSAGE";
	private static final String BUNDLE_MESSAGE_RESOURCE = TAG + ".MESSAGE_RESOURCE";
	private static final String BUNDLE_IMMERSIVE = TAG + ".IMMERSIVE";
	private static final String BUNDLE_TRANSPARENT_BACKGROUND = TAG + ".TRANSPARENT_BACKGROUND";

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Activity activity = getActivity();
		View root = activity.getLayoutInflater().inflate(R.layout.progress_dialog, null);
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(root);
		dialog.setCancelable(false);
		// The fragment flag is set as well as the dialog's, because DialogFragment applies its own
		// cancelable flag to the dialog.
		setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Arguments are present only when the fragment comes from Builder.build; onCreateDialog
		// relies on that.
		Bundle args = getArguments();
		View container = root.findViewById(R.id.container);
		TextView textView = root.findViewById(R.id.progresTextView);
		// Immersive flags are applied only on KitKat and later, where IMMERSIVE_STICKY exists.
		if (args.getBoolean(BUNDLE_IMMERSIVE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			container.setSystemUiVisibility(container.getSystemUiVisibility() | flags);
		}
		// A positive resource id wins over a string message. An unset id reads as 0 and falls
		// through to the string, and with neither set the text view is hidden.
		int resId = args.getInt(BUNDLE_MESSAGE_RESOURCE);
		if (resId > 0) {
			textView.setVisibility(View.VISIBLE);
			textView.setText(resId);
		} else {
			String message = args.getString(BUNDLE_MESSAGE);
			if (message != null) {
				textView.setVisibility(View.VISIBLE);
				textView.setText(message);
			} else {
				textView.setVisibility(View.GONE);
			}
		}
		
		// When requested, the container's own background is cleared, leaving the transparent
		// window background set above.
		boolean transparentBackground = args.getBoolean(BUNDLE_TRANSPARENT_BACKGROUND);
		if(transparentBackground)
			container.setBackgroundResource(0);
		return dialog;
	}
	
	public void show(FragmentManager manager) {
		// Pending transactions are run first so that a dialog whose add is still queued is found
		// by its tag, and a second add is skipped.
		manager.executePendingTransactions();
		Fragment fragment = manager.findFragmentByTag(TAG);
		if (fragment == null)
			super.show(manager.beginTransaction(), TAG);
	}
	
	/**
	 * Every setter writes into one bundle that build passes to the new fragment, so options set
	 * later also reach the dialog.
	 */
	public static class Builder {
		private Bundle mArgs = new Bundle();
		
		public Builder setMessage(String message) {
			mArgs.putString(BUNDLE_MESSAGE, message);
			return this;
		}
		
		public Builder setMessage(int message) {
			mArgs.putInt(BUNDLE_MESSAGE_RESOURCE, message);
			return this;
		}
		
		public Builder setTransparentBackground(boolean transparentBackground){
			mArgs.putBoolean(BUNDLE_TRANSPARENT_BACKGROUND, transparentBackground);
			return this;
		}
		
		public Builder setImmersive(boolean immersive) {
			mArgs.putBoolean(BUNDLE_IMMERSIVE, immersive);
			return this;
		}
		
		public ProgressDialogFragment build() {
			ProgressDialogFragment progressDialog = new ProgressDialogFragment();
			progressDialog.setArguments(mArgs);
			// Retained so the same instance survives activity recreation instead of being rebuilt
			// from arguments.
			progressDialog.setRetainInstance(true);
			return progressDialog;
		}
	}

}
