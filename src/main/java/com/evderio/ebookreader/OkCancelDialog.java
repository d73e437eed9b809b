/*
 * Full-screen dialog fragment that shows a title and a message with OK, Cancel and close buttons.
 * show replaces any fragment already under the "OkCancel" tag. newInstance puts the title and
 * message into the arguments bundle, and onCreateView copies them into the views. OK reports
 * onAccept to the listener, while Cancel and close both report onDismiss, and each button then
 * dismisses the dialog.
 */
package com.evderio.ebookreader;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evderio.ebookreader.constants.BundleKeys;

public class OkCancelDialog extends DialogFragment {
	private TextView mTitle;
	private TextView mMessage;

	public static final String DIALOG_TAG = "OkCancel";

	/**
	 * Kept only in this field, not in the arguments, so an instance re-created by the framework
	 * starts with no listener.
	 */
	OnApproveListener mListener = null;

	/**
	 * Init OkCancelDialog and show it
	 * 
	 * @return OkCancelDialog object
	 */
	public static OkCancelDialog show(FragmentManager fm, String title, String message) {
		// The old dialog is removed in the same transaction that shows the new one.
		FragmentTransaction ft = fm.beginTransaction();

		// Remove already active dialog
		Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			ft.remove(prev);
		} 

		OkCancelDialog dlg = newInstance(title, message);
		dlg.show(ft, DIALOG_TAG);

		return dlg;
	}
	
	public static OkCancelDialog newInstance(String title, String message) {
		Bundle args = new Bundle();
		// The keys are the enum constant names, and onCreateView reads them back the same way.
		args.putString(BundleKeys.TITLE.name(), title);
		args.putString(BundleKeys.MESSAGE.name(), message);

		OkCancelDialog f = new OkCancelDialog();
		f.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_ok_cancel, container, false);

		mTitle = root.findViewById(R.id.title_dialog_main);
		mMessage = root.findViewById(R.id.message);
		
		root.findViewById(R.id.button_ok).setOnClickListener(okListener);
		root.findViewById(R.id.button_cancel).setOnClickListener(cancelListener);
		root.findViewById(R.id.dialog_main_btn_close).setOnClickListener(cancelListener);

		Bundle args = getArguments();

		// A null title or message leaves the layout's own text in place.
		if (args != null) {
			String title = args.getString(BundleKeys.TITLE.name());
			if (title != null) {
				mTitle.setText(title);
			}

			String message = args.getString(BundleKeys.MESSAGE.name());
			if (message != null) {
				mMessage.setText(message);
			}
		}

		return root;
	}

	/**
	 * Works only after onCreateView has bound mTitle. Before that it throws NullPointerException.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * Has the same precondition as setTitle, here for mMessage.
	 */
	public void setMessage(String message) {
		mMessage.setText(message);
	}

	/**
	 * Set OnApproveListener
	 */
	public void setListener(OnApproveListener listener) {
		mListener = listener;
	}

	/**
	 * Listener to handle result of dialog processing
	 */
	public interface OnApproveListener {
		public void onAccept();

		public void onDismiss();
	}

	View.OnClickListener okListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The listener runs before the dialog is dismissed. With no listener set, the button
			// only closes the dialog.
			if (mListener != null) {
				mListener.onAccept();
			}
			OkCancelDialog.this.dismiss();
		}
	};
	
	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Shared by the Cancel and close buttons, so both report onDismiss.
			if (mListener != null) {
				mListener.onDismiss();
			}
			OkCancelDialog.this.dismiss();
		}
	};
}
