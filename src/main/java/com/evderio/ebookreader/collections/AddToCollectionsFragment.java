/*
 * Lists collections with checkboxes for adding a fixed set of books, read from the book-ids
 * argument, and applies the choices when the done action is picked. onCreateView sets up the
 * toolbar, then setupRecycler, then initLoader. That order matters: the loader query uses bookIds,
 * and its results go into the adapter. The COLLECTIONS loader's cursor is swapped into the
 * adapter. On done, the adapter's selections are split into ids to add and ids to remove and
 * handed to CollectionsContract.updateBooksCollections, after which the activity finishes.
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

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.Loaders;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.contracts.CollectionsContract;
import com.evderio.ebookreader.ui.BaseFragment;
import com.evderio.ebookreader.utils.UtilsTint;

import java.util.Map;

import java8.util.function.Predicates;
import java8.util.stream.StreamSupport;

public class AddToCollectionsFragment extends BaseFragment {

    /**
     * The fragment instance is retained, so this adapter survives view recreation. The null check
     * in setupRecycler then reuses it, and the user's selections are kept.
     */
    private AddToCollectionsAdapter adapter = null;
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    private long[] bookIds = null;

    private void initLoader() {
        loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                FragmentActivity activity = getActivity();

                // COLLECTIONS is the only loader this fragment handles. Any other id throws.
                switch (Loaders.fromIndex(id)) {
                    case COLLECTIONS:
                        return CollectionsContract.createCollectionsLoader(activity, bookIds);
                    default:
                        throw new IllegalArgumentException("Unsupported loader id");
                }
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) { }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                switch (Loaders.fromLoader(loader)) {
                    case COLLECTIONS:
                        adapter.swapCursor(cursor);
                        return;
                    default:
                        throw new IllegalArgumentException("Unsupported loader id");
                }
            }
        };
        // The loader starts only when a LoaderManager is available. restartLoader replaces any
        // earlier loader with the same id, so the query runs again with the current bookIds.
        getLoaderManagerOptional().ifPresent(this::startLoader);
    }

    private void startLoader(LoaderManager loaderManager) {
        loaderManager.restartLoader(Loaders.COLLECTIONS.ordinal(), null, loaderCallbacks);
    }

    private void setupRecycler(View view) {
        // Missing arguments give an empty array and so a bookCount of 0. Every row then starts
        // checked when its books_count is also 0.
        bookIds = getArguments() != null ? getArguments().getLongArray("book-ids") : new long[]{};
        Context context = view.getContext();
        if (adapter == null) adapter = new AddToCollectionsAdapter(bookIds.length);
        RecyclerView recyclerView = view.findViewById(R.id.collections_recycler);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    private void onBackClick(View view) {
        getActivity().onBackPressed();
    }

    public static Bundle createArgs(long[] bookIds) {
        Bundle args = new Bundle();
        args.putLongArray("book-ids", bookIds);
        return args;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflateTintedMenu(menu, inflater, R.menu.actions_add_to_collections);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps this fragment instance, and with it the adapter and its selection map, across
        // activity recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_collections, container, false);
        rootView.setId(R.id.root_container);

        UtilsTint.tintToolbarOverflow(setupToolbarWithListener(rootView,
                R.id.toolbar,
                R.string.title_add_to_collections,
                this::onBackClick),
                R.drawable.ic_more_vert_black_24dp);

        setupRecycler(rootView);
        initLoader();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.action_done) return super.onOptionsItemSelected(item);

        // For example, selections {3: true, 7: false} give idsForAdd [3] and idsForRemove [7].
        // Collections the user never clicked appear in neither array.
        Map<Long, Boolean> selectionsMap = adapter.getSelections();
        final long[] idsForAdd = StreamSupport.stream(selectionsMap.entrySet())
                .filter(Map.Entry::getValue)
                .mapToLong(Map.Entry::getKey)
                .toArray();
        final long[] idsForRemove = StreamSupport.stream(selectionsMap.entrySet())
                .filter(Predicates.negate(Map.Entry::getValue))
                .mapToLong(Map.Entry::getKey)
                .toArray();
        CollectionsContract.updateBooksCollections(getActivity(), bookIds, idsForAdd, idsForRemove);
        getActivity().finish();
        return true;
    }
}
