package com.evderio.ebookreader.collections;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evderio.ebookreader.OkCancelDialog;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.constants.LoaderID;
import com.evderio.ebookreader.contentprovider.CollectionsContract;
import com.evderio.ebookreader.contentprovider.UsersContract;

/**
 * Lists the collections and handles add, rename and delete through dialogs. Dialog listeners are
 * plain fields, so onResume attaches them again after recreation.
 */
public class CollectionsManagingFragment extends Fragment {
	// The tag constant used in outer classes
	public static final String TAG = "CollectionsManaging";

	/**
	 * Marks that no rename or delete is pending. The dialog callbacks act only on IDs >= 0.
	 */
	private static final long ID_NONE = -1;
	// The key for getting the ID of the last edited collection, when resorting
	// from the dialog
	private static final String KEY_EDITED_COLLECTION = "KEY_EDITED_COLLECTION";

	// Create the new entity of the fragment. Can't be created with arguments
	// now
	public static CollectionsManagingFragment newInstance() {
		CollectionsManagingFragment fragment = new CollectionsManagingFragment();
		return fragment;
	}

	// Containing activity
	private CollectionsActivity mActivity = null;
	// Layout view
	private ListView mListView;
	// The data adapter
	private CollectionsManagingAdapter mAdapter = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_collections, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Retrieve the parent activity for dialog to display over it
		mActivity = (CollectionsActivity) getActivity();
		super.onActivityCreated(savedInstanceState);
		// Initialize the view
		ImageButton buttonAdd = mActivity.findViewById(R.id.button2);
		buttonAdd.setVisibility(View.VISIBLE);
		buttonAdd.setImageResource(R.drawable.selector_tab_new_collection_icon);
		buttonAdd.setOnClickListener(mAddListener);
		mActivity.findViewById(R.id.button2_separator).setVisibility(View.VISIBLE);
		// Create the navigation list
		mListView = mActivity.findViewById(R.id.listview);
		// Don't forget to initialize the adapter
		mAdapter = new CollectionsManagingAdapter(mActivity, null);
		mAdapter.setListener(mItemListener);
		mListView.setAdapter(mAdapter);
		// Launch the loader to fill in the collections list
		initLoader();
	}

	@Override
	public void onDestroy() {
		if (mAdapter != null) {
			mAdapter.swapCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// If we have the dialog, attach listener to it
		FragmentManager fm = getFragmentManager();
		// Dialogs restored by the fragment manager have lost their listeners. Without this, Save,
		// Yes and the rest would do nothing after a rotation.
		CollectionsEditDialog dlg = (CollectionsEditDialog) fm.findFragmentByTag(CollectionsEditDialog.TAG_CREATE);
		if (dlg != null) {
			dlg.setListener(mDialogCreateListener);
		}
		dlg = (CollectionsEditDialog) fm.findFragmentByTag(CollectionsEditDialog.TAG_EDIT);
		if (dlg != null) {
			dlg.setListener(mDialogRenameListener);
		}
		OkCancelDialog dialog = (OkCancelDialog) fm.findFragmentByTag("OkCancel");
		if (dialog != null) {
			dialog.setListener(mDialogDeleteListener);
		}
	}

	/**
	 * The pending collection ID is kept in the activity's private preferences rather than in a
	 * field, so it outlives recreation while a dialog is open.
	 */
	private long getEditedCollectionId(Activity activity) {
		return activity.getPreferences(Activity.MODE_PRIVATE).getLong(KEY_EDITED_COLLECTION, ID_NONE);
	}

	private void setEditedCollectionId(Activity activity, long collectionId) {
		SharedPreferences.Editor pref = activity.getPreferences(Activity.MODE_PRIVATE).edit();
		pref.putLong(KEY_EDITED_COLLECTION, collectionId);
		pref.commit();
	}

	// View listener:

	private CollectionsManagingAdapter.CollectionItemListener mItemListener = new CollectionsManagingAdapter.CollectionItemListener() {
		// Clicking on any cell will start the Bookshelf
		@Override
		public void onSelectClick(long id) {
			UsersContract.setCurrentCollection(mActivity, id);
			BookShelfLauncher.start(mActivity);
		}

		@Override
		public void onEditClick(long id, String title) {
			// The ID is stored in the same click handler that opens the dialog, so it is set
			// before the user can press Save.
			CollectionsEditDialog dialog = CollectionsEditDialog.showEdit(getFragmentManager(), title);
			// Save the reference to the edited collection so we can rename it
			// once user clicks Save
			setEditedCollectionId(getActivity(), id);
			// Attach listener
			dialog.setListener(mDialogRenameListener);

		}

		@Override
		public void onDeleteClick(long id, String title) {
			// Save the reference to the edited collection so we can delete it
			// once user clicks Yes
			setEditedCollectionId(getActivity(), id);
			OkCancelDialog dialog = OkCancelDialog.show(getFragmentManager(),
					String.format(getString(R.string.collections_delete_title), title),
					getActivity().getString(R.string.collections_delete_warning));
			dialog.setListener(mDialogDeleteListener);

		}
	};

	// Add new - means show modal dialog
	private View.OnClickListener mAddListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CollectionsEditDialog dialog = CollectionsEditDialog.showCreate(getFragmentManager());
			dialog.setListener(mDialogCreateListener);
		}
	};

	// Dialog listener:

	// LISTEN FOR DIALOG SAVING THE RENAMED COLLECTION
	private CollectionsEditDialog.CollectionEditListener mDialogRenameListener = new CollectionsEditDialog.CollectionEditListener() {
		@Override
		public void onCollectionEdited(String title) {
			long id = getEditedCollectionId(getActivity());
			// Skips the rename when no ID is pending (ID_NONE) and for any negative ID.
			if (id >= 0) {
				CollectionsContract.rename(getActivity(), id, title);
			}
			// Clear edited ID to avoid editing next unsaved
			setEditedCollectionId(getActivity(), ID_NONE);
			// Update the list
			restartLoader();
		}
	};

	// LISTEN FOR DIALOG SAVING THE NEW ONE
	private CollectionsEditDialog.CollectionEditListener mDialogCreateListener = new CollectionsEditDialog.CollectionEditListener() {
		@Override
		public void onCollectionEdited(String title) {
			CollectionsContract.Collection c = new CollectionsContract.Collection(title);
			CollectionsContract.create(mActivity, c);
			// Update the list
			restartLoader();
		}
	};

	// LISTEN FOR DIALOG DELETING THE SELECTED COLLECTION
	private OkCancelDialog.OnApproveListener mDialogDeleteListener = new OkCancelDialog.OnApproveListener() {
		@Override
		public void onDismiss() {
		}

		@Override
		public void onAccept() {
			long id = getEditedCollectionId(getActivity());
			if (id >= 0) {
				CollectionsContract.delete(mActivity, id);
			}
			// Clear edited ID to avoid editing next unsaved
			setEditedCollectionId(getActivity(), ID_NONE);
			// Update the list
			restartLoader();
		}
	};

	// Loader callback to fill the data from the cursor
	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			mAdapter.swapCursor(null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			mAdapter.swapCursor(data);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			// The query is scoped to the login of the current user.
			return CollectionsContract.getCursorLoader(getActivity(), UsersContract.getCurrentUserLogin());
		}
	};

	private void initLoader() {
		// initLoader reuses an existing loader across configuration changes. restartLoader below
		// drops it and queries again after each change.
		getLoaderManager().initLoader(LoaderID.FillCollectionsList.ordinal(), null, mLoaderCallbacks);
	}

	private void restartLoader() {
		getLoaderManager().restartLoader(LoaderID.FillCollectionsList.ordinal(), null, mLoaderCallbacks);

	}
}
