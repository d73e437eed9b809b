/*
 * Lists collections in a RecyclerView fed by a cursor loader that filters on the current search
 * query. Creating from the options menu and renaming or deleting from the adapter all go through
 * CollectionsDialogManager.showDialogFor, with a CollectionModel naming the action. While a dialog
 * is open, onSaveInstanceState stores that model and restoreState reopens it after the fragment is
 * recreated. A new search query restarts the loader, and dragging reorders rows through the
 * adapter.
 */
package com.evderio.ebookreader.collections;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.Loaders;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.db.models.Collection;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.ui.listeners.NavigationListener;
import com.evderio.ebookreader.utils.UtilsTint;

import java.io.Serializable;

public class CollectionsFragment extends BaseFragment
{
	/**
	 * Chooses which dialog showDialogFor opens and how buildResult fills the model.
	 */
	public enum CollectionsAction {CREATE, UPDATE, DELETE}

	/**
	 * Serializable so that it can be put into the saved-state Bundle. It carries the action, the
	 * target row id, and the name or the typed text.
	 */
	public static class CollectionModel implements Serializable
	{
		private CollectionsAction action;
		private String name;
		private long id;

		/**
		 * Used for CREATE: id stays 0 and name stays null until buildResult copies in the typed
		 * text.
		 */
		public CollectionModel(CollectionsAction action)
		{
			this.action = action;
		}

		public CollectionsAction getAction()
		{
			return this.action;
		}

		public long getId()
		{
			return this.id;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getName()
		{
			return this.name;
		}

		public CollectionModel(long id, String name, CollectionsAction action)
		{
			this.id = id;
			this.name = name;
			this.action = action;
		}
	}

	private CollectionsAdapter adapter = null;
	private String searchQuery = null;
	private CollectionsDialogManager dialogManager;
	/**
	 * Only the COLLECTIONS loader id is handled; any other id throws IllegalArgumentException both
	 * on creation and on finish.
	 */
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			Context context = CollectionsFragment.this.requireContext();

			switch (Loaders.fromIndex(id)) {
				case COLLECTIONS: {
					// searchQuery is read only when the loader is created, which is why a query
					// change must restart the loader.
					return CollectionsContract.getFilteredCollectionsLoader(context, CollectionsFragment.this.searchQuery);
				}

				default: {
					throw new IllegalArgumentException("Unsupported loader id");
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			switch (Loaders.fromLoader(loader)) {
				case COLLECTIONS: {
					// Passes the cursor through CollectionsContract.withPredefinedCollections
					// before giving it to the adapter.
					CollectionsFragment.this.adapter.setCursor(CollectionsContract.withPredefinedCollections(cursor));
					break;
				}

				default: {
					throw new IllegalArgumentException("Unsupported loader id");
				}
			}
		}
	};

	private void setupRecyclerView(View contentView)
	{
		Context context = contentView.getContext();
		this.adapter = new CollectionsAdapter(context,
				new CollectionsDragListener(this),
				new CollectionsAdapter.CollectionsActionListener() {
					@Override
					public void onCollectionClick(Collection collection)
					{
						// Selection is passed on only when getActivity() implements NavigationListener.
						// Otherwise the click is ignored.
						if (CollectionsFragment.this.getActivity() instanceof NavigationListener)
							((NavigationListener) CollectionsFragment.this.getActivity()).onCollectionSelected(collection);
					}

					@Override
					public void onDeleteRequested(long itemId, String itemName)
					{
						// Delete and rename pass the row id and name, so the dialog can show the
						// name and the callback knows which row to change.
						CollectionsFragment.this.dialogManager.showDialogFor(new CollectionModel(
								itemId, itemName, CollectionsAction.DELETE));
					}

					@Override
					public void onRenameRequested(long itemId, String itemName)
					{
						CollectionsFragment.this.dialogManager.showDialogFor(new CollectionModel(
								itemId, itemName, CollectionsAction.UPDATE));
					}
				});

		RecyclerView recyclerView = contentView.findViewById(R.id.collections_recycler);
		recyclerView.setAdapter(this.adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
		// Rows are reordered by dragging after a long press; the adapter stores each move.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to)
			{
				// The adapter's return value tells ItemTouchHelper whether the move was accepted.
				return adapter.onItemMove(from.getAdapterPosition(), to.getAdapterPosition());
			}

			// Swipe directions are 0 in the constructor, so swiping is disabled and this body is
			// left empty.
			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction)
			{
			}
		}).attachToRecyclerView(recyclerView);
	}

	private void applySearchQuery(String query)
	{
		this.searchQuery = query;
		reloadCollections();
	}

	/**
	 * Clears the stored query without restarting the loader; the next reload runs unfiltered.
	 */
	private boolean clearSearchQuery()
	{
		this.searchQuery = null;
		return true;
	}

	private void initLoader(LoaderManager manager)
	{
		// restartLoader rather than initLoader, so onCreateLoader runs again and picks up the
		// current searchQuery; args stay null because the query is read from the field.
		manager.restartLoader(Loaders.COLLECTIONS.ordinal(),
				null,
				this.loaderCallbacks);
	}

	private void reloadCollections()
	{
		// Reloads only when a LoaderManager is available; otherwise nothing happens.
		getLoaderManagerOptional().ifPresent(this::initLoader);
	}

	// Reopens the dialog that was showing before the state was saved
	private void restoreState(Bundle savedInstanceState)
	{
		// onSaveInstanceState writes this key only while a dialog is showing. If the key is absent, there is
		// nothing to reopen.
		if (savedInstanceState != null && savedInstanceState.containsKey("collection")) {
			CollectionModel collection = (CollectionModel) savedInstanceState.getSerializable("collection");
			// showDialogFor writes the saved name back into the field, so partly typed text
			// reappears.
			this.dialogManager.showDialogFor(collection);
		}
	}

	@Override
	public void onContentReady()
	{
		super.onContentReady();
		this.dialogManager.dismissAll();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Created here, before onViewCreated calls restoreState, which needs the manager to exist.
		this.dialogManager = new CollectionsDialogManager(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.actions_collections, menu);

		// Query text from the search view goes to applySearchQuery, and closing the view clears
		// the stored query.
		setupSearchView(menu, R.id.action_search, this::applySearchQuery)
				.setOnCloseListener(this::clearSearchQuery);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View content = inflater.inflate(R.layout.fragment_collections, container, false);
		content.setId(R.id.root_container);

		UtilsTint.tintOverflowIcon(
				setupToolbar(content,
					R.id.toolbar,
					R.string.title_section_collections),
				R.drawable.ic_more_vert_black_24dp
		);

		return content;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_create) {
			// A model with only the action set; the name is filled in later by buildResult if
			// state is saved.
			this.dialogManager.showDialogFor(new CollectionModel(CollectionsAction.CREATE));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a dialog is open; buildResult first copies the field text into the
		// model.
		if (this.dialogManager.isAnyDialogShowing())
			outState.putSerializable("collection",
					this.dialogManager.buildResult());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Must run before reloadCollections, because onLoadFinished calls adapter.setCursor and
		// needs the adapter.
		setupRecyclerView(view);
		restoreState(savedInstanceState);
		reloadCollections();
	}
}
