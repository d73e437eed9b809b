/*
 * Shows the collections list for one book so the user can toggle that book's membership in each
 * collection or create a new collection. newInstance stores the book id in the activity's private
 * preferences, and every click and loader creation reads it back from there. onAttach must run
 * before onActivityCreated, because the second one uses the cached activity to wire the add button
 * and the list adapter and then start the loader. The loader queries collections for the current
 * user and that book and hands the cursor to the adapter. Each add, remove or create call restarts
 * the loader so the list reflects the database.
 */
package com.evderio.ebookreader.collections;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.LoaderID;
import com.evderio.ebookreader.contentprovider.CollectionsContract;
import com.evderio.ebookreader.contentprovider.UsersContract;

public class CollectionsSelectionFragment extends Fragment
{
	public static final String TAG = "CollectionsSelection";
	/**
	 * Returned by getBookId when no book id has been stored yet.
	 */
	private static final long ID_NONE = -1;
	private static final String KEY_BOOK = "KEY_BOOK";

	private ListView mListView;

	/*
	 * Models and Adapters
	 */
	private CollectionsActivity mActivity = null;
	private CollectionsSelectionAdapter mAdapter = null;

	/**
	 * The book id goes into the given activity's preferences, not into fragment arguments.
	 * getPreferences is keyed by the activity class, so the activity passed here must be the same
	 * class as the hosting activity, or getBookId reads ID_NONE.
	 */
	public static CollectionsSelectionFragment newInstance(final Activity activity, final long bookID)
	{
		final CollectionsSelectionFragment fragment = new CollectionsSelectionFragment();
		fragment.setBookId(activity, bookID);
		return fragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		final View root = inflater.inflate(R.layout.fragment_collections, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// mActivity was set in onAttach. The add button and list view belong to the activity's
		// layout, not to the view inflated in onCreateView.
		final ImageButton btnAdd = mActivity.findViewById(R.id.button2);
		btnAdd.setVisibility(View.VISIBLE);
		btnAdd.setImageResource(R.drawable.selector_tab_new_collection_icon);
		btnAdd.setOnClickListener(mAddListener);
		mActivity.findViewById(R.id.button2_separator).setVisibility(View.VISIBLE);
		mListView = mActivity.findViewById(R.id.listview);
		mAdapter = new CollectionsSelectionAdapter(mActivity, null);
		mAdapter.setListener(mItemListener);
		mListView.setAdapter(mAdapter);
		initLoader();
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		// Casts to CollectionsActivity, so hosting this fragment in any other activity throws
		// ClassCastException here.
		mActivity = (CollectionsActivity)getActivity();
	}

	@Override
	public void onDestroy()
	{
		if (mAdapter != null)
		{
			// Detaches the adapter from its cursor before destruction. mAdapter is null if
			// onActivityCreated never ran.
			mAdapter.swapCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Re-attaches the create listener to a dialog already present under this tag, so a dialog
		// shown before this fragment resumed still reports to it.
		final CollectionsEditDialog dlg = (CollectionsEditDialog)getFragmentManager().findFragmentByTag("CollectionsEdit_CREATE");
		if (dlg != null)
		{
			dlg.setListener(mDialogCreateListener);
		}
	}

	/*
	 * Private
	 */

	private long getBookId(final Activity activity)
	{
		// Example: if setBookId stored 42, this returns 42; with nothing stored it returns -1.
		return activity.getPreferences(Context.MODE_PRIVATE).getLong(KEY_BOOK, ID_NONE);
	}

	private void setBookId(final Activity activity, final long bookId)
	{
		final SharedPreferences.Editor pref = activity.getPreferences(Context.MODE_PRIVATE).edit();
		pref.putLong(KEY_BOOK, bookId);
		// commit writes synchronously, so the id is readable as soon as newInstance returns.
		pref.commit();
	}

	private void initLoader()
	{
		// initLoader reuses an existing loader with this id if one exists, so a configuration
		// change keeps the loaded cursor instead of querying again.
		getLoaderManager().initLoader(LoaderID.FillCollectionsList.ordinal(), null, mLoaderCallbacks);
	}

	private void restartLoader()
	{
		// restartLoader discards the old loader and runs onCreateLoader again, forcing a fresh
		// query after the database changes.
		getLoaderManager().restartLoader(LoaderID.FillCollectionsList.ordinal(), null, mLoaderCallbacks);
	}

	/*
	 * Listeners
	 */

	private CollectionsSelectionAdapter.CollectionItemListener mItemListener = new CollectionsSelectionAdapter.CollectionItemListener()
	{
		@Override
		public void onClick(final long collectionID, final boolean marked)
		{
			final Context context = getActivity();
			final long bookId = getBookId(getActivity());

			// marked means the book is in this collection now, so a click removes it; otherwise
			// the click adds it.
			if (marked)
			{
				CollectionsContract.removeBookFromCollection(context, collectionID, bookId);
			}
			else
			{
				CollectionsContract.addBookToCollection(context, collectionID, bookId);
			}
			// The adapter only changes through onLoadFinished, so the marks refresh after the
			// query is rerun here.
			restartLoader();
		}
	};

	private View.OnClickListener mAddListener = new View.OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			final CollectionsEditDialog dialog = CollectionsEditDialog.showCreate(getFragmentManager());
			dialog.setListener(mDialogCreateListener);
		}
	};

	private CollectionsEditDialog.CollectionEditListener mDialogCreateListener = new CollectionsEditDialog.CollectionEditListener()
	{
		@Override
		public void onCollectionEdited(final String name)
		{
			// Creates the collection from the entered name, then reloads so the new entry appears.
			CollectionsContract.create(mActivity, new CollectionsContract.Collection(name));
			restartLoader();
		}
	};

	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public void onLoaderReset(final Loader<Cursor> loader)
		{
			// The loader is about to release its cursor, so the adapter must stop using it.
			mAdapter.swapCursor(null);
		}

		@Override
		public void onLoadFinished(final Loader<Cursor> loader, final Cursor data)
		{
			mAdapter.swapCursor(data);
		}

		@Override
		public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
		{
			// Reads the book id again on each creation, so a restart always uses the value
			// currently in preferences.
			return CollectionsContract.getCursorLoaderForBook(getActivity(), UsersContract.getCurrentUserLogin(), getBookId(getActivity()));
		}
	};
}
