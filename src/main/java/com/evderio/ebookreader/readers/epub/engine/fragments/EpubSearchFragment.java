/*
 * Lists text matches for a book and fetches them page by page from EpubSearcher. startSearch only
 * stores the web view, book, query and listener. Pages are fetched when onResume sees a changed
 * query, when the search menu item is picked, or when the list is scrolled to its end. Each fetch
 * shows a progress dialog and runs after a one-second delay. The searcher's callback closes the
 * dialog and appends the results on the UI thread. Clicking a result sends a text cursor and
 * rectangles to the listener. The handler and views come from onCreateView, so fetching needs the
 * view to exist; after onDestroyView the searcher is gone and search calls do nothing.
 */
package com.evderio.ebookreader.readers.epub.engine.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import biz.valnonix.epub3reader.epub.model.SearchResultItem;

import com.evderio.ebookreader.fragments.ProgressDialogFragment;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.engine.EpubSearcher;
import com.evderio.ebookreader.readers.epub.engine.UtilityWebView;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.listeners.EpubSearchListener;
import com.evderio.ebookreader.readers.epub.models.EpubPositionTextCursor;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsLang;
import com.evderio.ebookreader.utils.UtilsUi;

import java.util.ArrayList;
import java.util.List;

import java8.util.stream.StreamSupport;

public class EpubSearchFragment extends Fragment {
    private ResultAdapter adapter;
    private EpubSearcher searcher;
    private EpubSearchListener searchListener;
    /**
     * Stays true until startSearch is called, and while true needsSearch always answers yes.
     */
    private boolean initialSearch = true;
    /**
     * Gate that lets scrolling request at most one page per second.
     */
    private boolean canLoadMore = true;
    private ListView resultList;
    private View emptyView;
    private Handler handler;
    private EpubBook book;
    private String query;
    /**
     * Set by setQuery and cleared by scheduleNextPage; refreshIfChanged restarts the search from
     * page zero only when it is set.
     */
    private boolean queryChanged = false;
    private ProgressDialogFragment progressDialog;

    public EpubSearchFragment() {
        // The searcher reports every page of results through onSearchResults; it is created only
        // here, so once onDestroyView nulls it, this instance no longer searches.
        searcher = new EpubSearcher(
                this::onSearchResults
        );
    }

    private void bindView(UtilityWebView webView) {
        if (this.searcher != null) {
            this.searcher.setWebView(webView);
        }
    }

    private void scheduleNextPage() {
        // The flag is cleared even when the method returns early below.
        queryChanged = false;
        // Stops when there is no searcher or book, when pagination has no pages, or when the
        // searcher's page index has reached the page count (with 5 pages, index 5 ends the
        // search).
        if (searcher == null || book == null || book.pagination.getPageInfoCount() <= 0 || searcher.getPageIndex() >= book.pagination.getPageInfoCount()) {
            return;
        }

        progressDialog = new ProgressDialogFragment.Builder()
                .setImmersive(true)
                .build();
        progressDialog.showProgress(getFragmentManager());

        emptyView.setVisibility(View.INVISIBLE);
        // The search itself starts a second later, after the dialog and the hidden empty view are
        // shown.
        handler.postDelayed(this::runSearch, 1000);
    }

    private void showResults() {
        emptyView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    private void onSearchResults(List<SearchResultItem> results) {
        // dismiss can throw IllegalStateException when the fragment manager rejects it; that is
        // ignored so the results are still shown.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (IllegalStateException ignored) {
        }

        // Results that arrive before onCreateView has built the adapter are dropped.
        if (adapter == null) {
            return;
        }

        // The items are added and the list refreshed on the UI thread.
        UtilsUi.runOnUiThread(this, () -> {
            adapter.addResults(results);
            showResults();
        });
    }

    private void runSearch() {
        if (searcher != null) {
            searcher.startSearch(book, query, searcher.getPageIndex());
        }
    }

    /**
     * Clears the list and rewinds the searcher to its first page before fetching again.
     */
    private void resetSearch() {
        adapter.clearResults();
        if (searcher != null) {
            searcher.resetPageIndex();
            scheduleNextPage();
        }
    }

    private void setBook(EpubBook book) {
        this.book = book;
    }

    private void setListener(EpubSearchListener searchListener) {
        this.searchListener = searchListener;
    }

    public void setQuery(String query) {
        // The comparison ignores case, and String.valueOf turns an unset query into the text
        // "null". So "Cat" after "cat" is not a change, while any first query is.
        this.queryChanged = !String.valueOf(this.query).equalsIgnoreCase(query);
        this.query = query;
    }

    /**
     * Only stores state and enables the options menu; no page is fetched until onResume, the menu
     * action or scrolling calls scheduleNextPage.
     */
    public void startSearch(UtilityWebView webView, EpubBook book, String query, EpubSearchListener listener) {
        initialSearch = false;
        bindView(webView);
        setBook(book);
        setQuery(query);
        setListener(listener);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();

        View view = inflater.inflate(R.layout.search_fragment, container, false);
        adapter = new ResultAdapter();
        emptyView = view.findViewById(R.id.search_empty);
        resultList = view.findViewById(R.id.search_result_listview);
        resultList.setEmptyView(emptyView);
        resultList.setAdapter(adapter);

        resultList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            private void allowLoadMore() {
                canLoadMore = true;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last item is visible in a non-empty list. For example, first 10
                // plus 5 visible equals a total of 15.
                if (canLoadMore && firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                    canLoadMore = false;
                    scheduleNextPage();
                    // Adding a delay prevents calling a search for each pixel
                    handler.postDelayed(this::allowLoadMore, 1000);
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // Interrupting and nulling the searcher turns every later search call into a no-op and
        // stops its results from reaching a dead view.
        if (searcher != null) {
            searcher.interruptSearch();
            this.searcher = null;
        }
        resultList = null;
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Fetches the next page without clearing the results already listed; the item is still
            // passed to super.
            refreshSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshIfChanged();
    }

    public void refreshSearch() {
        if (searcher != null) {
            scheduleNextPage();
        }
    }

    public boolean needsSearch(String newQuery) {
        // Parsed as initialSearch || (non-empty && differs). Unlike setQuery, this comparison is
        // case-sensitive, and an empty new query never counts as a change.
        return initialSearch || !TextUtils.isEmpty(newQuery) && !newQuery.equals(query);
    }

    public void refreshIfChanged() {
        if (queryChanged) {
            resetSearch();
        }
    }

    /**
     * Holds results from all fetched pages in arrival order. Its inflater comes from
     * requireContext, so the adapter must be built while the fragment is attached.
     */
    private class ResultAdapter extends BaseAdapter {
        private List<SearchResultItem> items = new ArrayList<>();
        private LayoutInflater inflater;

        public ResultAdapter() {
            this.inflater = LayoutInflater.from(requireContext());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Null only when the list is empty; otherwise the index must be in range.
            return items.size() > 0 ? items.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        public void addResults(List<SearchResultItem> searchResults) {
            if (searchResults != null && searchResults.size() != 0) {
                // Empty or null pages add nothing and a copy of the list is appended.
                this.items.addAll(new ArrayList<>(searchResults));
            }
        }

        public void clearResults() {
            this.items.clear();
            notifyDataSetChanged();
        }

        private static boolean isSamePosition(SearchResultItem item, int selectedRangeCfi, SearchResultItem i) {
            // Matches other results in the same paragraph; the clicked item is excluded by
            // identity, not by value.
            return i != item && i.paragraphIndex == selectedRangeCfi;
        }

        private static List<Rect> getRects(SearchResultItem item) {
            return item.rects;
        }

        /**
         * Uses the first rect of the clicked result, so each result needs at least one rect. The
         * cursor's offset is the rect's left edge scaled to parts of 10000 of the spine width:
         * left 300 in width 1200 gives 2500. Math.max keeps a zero width from dividing by zero.
         * The rects of other results in the same paragraph are passed as extra highlights.
         */
        private void onItemClick(int position, View view) {
            SearchResultItem item = (SearchResultItem) getItem(position);
            if (item != null) {
                final int selectedRangeCfi = item.paragraphIndex;
                final Rect selectedRect = item.rects.get(0);

                List<Rect> extraHighlights = StreamSupport.stream(this.items)
                        .filter(i -> isSamePosition(item, selectedRangeCfi, i))
                        .map(ResultAdapter::getRects)
                        .collect(UtilsLang.collectToArrayList());

                final PositionTextCursor cursor = EpubPositionTextCursor.create(selectedRangeCfi, (int) ((selectedRect.left * 10000) / Math.max(item.spineWidth, 1)));
                Logs.searchLog.debugFormat("[selected %s, rectsCount: %d]", cursor, extraHighlights.size());

                searchListener.highlightResults(cursor, extraHighlights, item.rects);
            }
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            SearchViewHolder holder;
            // Views are recycled, so a holder is made only for a new view and reused from the tag
            // otherwise.
            if (view == null) {
                view = this.inflater.inflate(R.layout.search_item, viewGroup, false);
                holder = new SearchViewHolder();
                holder.positionView = view.findViewById(R.id.search_item_position);
                holder.textView = view.findViewById(R.id.search_item_text);
                holder.rectView = null;
                view.setTag(holder);
            } else {
                holder = (SearchViewHolder) view.getTag();
            }

            SearchResultItem item = this.items.get(position);
            // Numbers results from 1 for display.
            holder.positionView.setText(String.valueOf(position + 1));
            holder.textView.setText(Html.fromHtml(item.text));

            if (holder.rectView != null) {

                Rect rect = item.rects.get(0);
                holder.rectView.setText(SLogBase.describeRect(rect));
            }

            // The listener is set on every bind because a recycled view now stands for a different
            // position.
            view.setOnClickListener((v) -> onItemClick(position, v));
            return view;
        }

        private class SearchViewHolder {
            public TextView positionView;
            public TextView rectView;
            public TextView textView;

            private SearchViewHolder() {
            }
        }
    }
}
