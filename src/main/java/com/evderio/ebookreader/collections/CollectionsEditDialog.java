package com.evderio.ebookreader.collections;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BundleKeys;

/**
 * Full-screen dialog for entering a collection title. The same class serves create and rename;
 * they differ only by the tag and by whether a title argument is set.
 */
public class CollectionsEditDialog extends DialogFragment {

	public static final String TAG_CREATE = "CollectionsEdit_CREATE";
	public static final String TAG_EDIT = "CollectionsEdit_EDIT";

	// Show the dialog for creating a new collection
	public static CollectionsEditDialog showCreate(FragmentManager fm) {
		// Check if we already have such dialog
		FragmentTransaction ft = fm.beginTransaction();
		// Try to restore existing fragment
		Fragment prev = fm.findFragmentByTag(TAG_CREATE);
		// If existing found, remove to avoid multiple fragments
		if (prev != null) {
			// Removing the old dialog and showing the new one in the same transaction keeps at
			// most one dialog under this tag.
			ft.remove(prev);
		}
		// Setup the fragment
		CollectionsEditDialog dlg = CollectionsEditDialog.newInstance();
		// show() adds the fragment under the tag and commits the transaction, so callers must not
		// commit ft again.
		dlg.show(ft, TAG_CREATE);
		return dlg;
	}

	// Show the dialog for editing existing collection
	public static CollectionsEditDialog showEdit(FragmentManager fm, String oldTitle) {
		// Check if we already have such dialog
		FragmentTransaction ft = fm.beginTransaction();
		// Try to restore existing fragment
		Fragment prev = fm.findFragmentByTag(TAG_EDIT);
		// If existing found, remove to avoid multiple fragments
		if (prev != null) {
			ft.remove(prev);
		}
		// Setup the fragment
		CollectionsEditDialog dlg = CollectionsEditDialog.newInstance(oldTitle);
		dlg.show(ft, TAG_EDIT);
		return dlg;
	}

	// Create an instance of the dialog, without arguments
	public static CollectionsEditDialog newInstance() {
		CollectionsEditDialog f = new CollectionsEditDialog();
		int style = DialogFragment.STYLE_NO_FRAME;
		int theme = R.style.ThemeMyDialog_NoTitleBar_Fullscreen;
		f.setStyle(style, theme);
		return f;
	}

	// Create an instance of the dialog, with arguments
	public static CollectionsEditDialog newInstance(String title) {
		// Arguments survive recreation, so the old title is filled in again after a rotation.
		Bundle args = new Bundle();
		// Save title with name
		args.putString(BundleKeys.TITLE.name(), title);
		// Set arguments to the fragment
		CollectionsEditDialog f = CollectionsEditDialog.newInstance();
		f.setArguments(args);
		return f;
	}

	private TextView mTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dialog_collection_edit, container, false);
		// Bind the title field of dialog
		mTitle = root.findViewById(R.id.title);
		// Plain text input that capitalises the first letter of each sentence.
		mTitle.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		// Bind buttons
		root.findViewById(R.id.button_save).setOnClickListener(saveListener);
		root.findViewById(R.id.button_cancel).setOnClickListener(cancelListener);
		root.findViewById(R.id.dialog_main_btn_close).setOnClickListener(cancelListener);
		// Extract the title, if we have it
		Bundle args = getArguments();
		if (args != null) {
			// Get the Title
			String title = args.getString(BundleKeys.TITLE.name());
			// Update the view, if we have the title
			if (title != null) {
				mTitle.setText(title);
			}
		}
		return root;
	}

	/**
	 * This is a plain field, so it is lost when the dialog is recreated. It stays null until the
	 * host calls setListener again, and until then Save reports nothing.
	 */
	CollectionEditListener mListener = null;

	public interface CollectionEditListener {
		// Occurs when user press Save button. Gives the name of the new
		// collection
		void onCollectionEdited(String title);
	}

	View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title is trimmed before it is reported: "  Sci-fi " arrives as "Sci-fi". A blank
			// or whitespace-only title is never reported, but Save still closes the dialog.
			String title = mTitle.getText().toString();
			// Save data
			if (title != null) {
				title = title.trim();
				// We're setting only non-empty titles
				if (!TextUtils.isEmpty(title.trim()) && mListener != null) {
					mListener.onCollectionEdited(title);
				}
			}
			// Close the dialog anyway
			CollectionsEditDialog.this.dismiss();
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Simply close the dialog
			CollectionsEditDialog.this.dismiss();
		}
	};

	// Set listener for the fragment
	public void setListener(CollectionEditListener listener) {
		mListener = listener;
	}
}
