/*
 * Runs a full-text search over an EPUB book through a SearchWebView and shows the matches in a
 * list. Tapping a match returns a spine index, a horizontal position and the match rectangles to
 * the host activity as its result, and then finishes the activity. A new search starts from the
 * search button or the keyboard search action through restartSearch, which clears the old results
 * and resets the web view's current index. More batches come from the More button, which advances
 * the index first, or from scrolling to the bottom of the list. startSearch shows a progress
 * dialog and hands the work to the web view after a delay; the web view's finish callback
 * dismisses the dialog, appends the results and refreshes the list on the UI thread.
 */
package biz.valnonix.epub3reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.R;
import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.epub.model.SearchResultItem;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epubview.SearchWebView;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment {

    /**
     * Milliseconds that startSearch waits after showing the progress dialog before it asks the web
     * view to search.
     */
    private static final int VIEW_MEASURING_DELAY = 1000;
    /**
     * Milliseconds during which scroll-triggered searches stay blocked after one fires, so that
     * repeated onScroll calls at the bottom of the list start only one search.
     */
    private static final int SCROLL_PROHIBITION_DELAY = 1000;

    private EditText mEditText;
    private SearchWebView mSearchWebView;
    private ListView mListView;
    private ResultAdapter mAdapter;
    private Button mMoreButton;
    private View mViewEmpty;
    private ProgressDialogFragment mDialog;
    private ImageButton mSearchImageButton;

    /**
     * Kept in step with the edit field by the text watcher and written back by
     * restoreSearchPattern; startSearch reads the field itself, not this value.
     */
    private String mSearchPattern;
    /**
     * Gate for the scroll-to-bottom trigger: it is cleared when that trigger fires and set again
     * by a delayed runnable.
     */
    private boolean mAllowScroll = true;
    private Handler mHandler;

    private EpubBook mEpubBook;
    private Decrypter mDecrypter;

    /**
     * The decrypter is kept on the instance, and onCreateView passes it to the web view only when
     * it is non-null.
     */
    public static Fragment newInstance(Decrypter decrypter) {
        Fragment f = new SearchFragment();
        ((SearchFragment) f).mDecrypter = decrypter;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The handler is created on the thread that runs onCreateView, and it runs both the
        // delayed search and the re-enabling of scroll searches.
        mHandler = new Handler();

        final View layout = inflater.inflate(R.layout.epub3reader_search_fragment, null);

        mSearchWebView = layout.findViewById(R.id.search_webview);
        if (mDecrypter != null) {
            mSearchWebView.setDecrypter(mDecrypter);
        }
        addMarginToWebView();
        mViewEmpty = layout.findViewById(R.id.search_empty);

        mListView = layout.findViewById(R.id.search_result_listview);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
                // Example: with first visible row 10, 5 rows visible and 15 rows in total,
                // lastInScreen is 15, which equals the total, so the bottom row is showing and
                // another search runs at the current index. The check totalItemCount > 0 stops an
                // empty list from triggering a search.
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((mAllowScroll) && (lastInScreen == totalItemCount) && totalItemCount > 0) {
                    mAllowScroll = false;
                    startSearch();
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mAllowScroll = true;
                        }
                    }, SCROLL_PROHIBITION_DELAY);
                }
            }
        });

        mAdapter = new ResultAdapter();
        mListView.setAdapter(mAdapter);

        mEditText = layout.findViewById(R.id.search_edit_text);
        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchPattern = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action restarts the search; any other action returns false
                // so its default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    restartSearch();
                    return true;
                }
                return false;
            }
        });

        mSearchWebView.setOnBookSearchListener(new SearchWebView.OnBookSearchListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(List<SearchResultItem> searchResultItems) {
                // This assumes startSearch has already set mDialog; if dismissal throws
                // IllegalStateException, the exception is ignored so the results are still added.
                try {
                    mDialog.dismiss();
                } catch (IllegalStateException e) {
                }
                // Items are added on the callback's thread, while the refresh and the empty view
                // update go through runOnUiThread; if the fragment is detached, the list is not
                // refreshed here.
                mAdapter.addItems(searchResultItems);
                Activity currentActivity = getActivity();
                if (currentActivity != null) {
                    currentActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                            // The empty view depends on the whole accumulated list, not just this
                            // batch.
                            if (mAdapter.getCount() == 0) {
                                mViewEmpty.setVisibility(View.VISIBLE);
                            } else {
                                mViewEmpty.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        });

        mMoreButton = layout.findViewById(R.id.button_more);
        mMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The index moves to the next page before the search; the scroll trigger, by
                // contrast, searches at the current index without advancing it.
                mSearchWebView.incrementCurrentIndex();
                startSearch();
            }
        });
        mSearchImageButton = layout.findViewById(R.id.search_button);
        mSearchImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                restartSearch();
            }
        });

        return layout;
    }

    @Override
    public void onDestroyView() {
        // The delayed search runnable checks mSearchWebView for null, so a search posted before
        // the view was destroyed does nothing.
        mSearchWebView = null;
        mListView = null;
        super.onDestroyView();
    }

    /**
     * Must be called after onCreateView, because it writes into mEditText.
     */
    public void setSearchPattern(String pattern) {
        mSearchPattern = pattern;
        mEditText.setText(mSearchPattern);
    }

    public void restoreSearchPattern() {
        mEditText.setText(mSearchPattern);
    }

    public void setEpubModel(EpubBook epubBook) {
        mEpubBook = epubBook;
    }

    public EpubBook getBook() {
        return mEpubBook;
    }

    public void startSearch() {
        // The search runs only while the web view's index is below the number of HTML page infos;
        // with no book, or with the index past the last page, the More button is disabled instead.
        // Example: with 12 pages, index 12 disables it.
        if (mEpubBook != null && mEpubBook.epubBookHtmlPageInfos != null &&
                mSearchWebView.getCurrentIndex() < mEpubBook.epubBookHtmlPageInfos.size()) {
            mDialog = new ProgressDialogFragment.Builder()
                    .setTransparentBackground(true)
                    .setImmersive(true)
                    .build();
            mDialog.show(getFragmentManager());

            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mSearchWebView != null) {
                        // The text is read when the runnable runs, one delay after startSearch, so
                        // any edits made during that delay are included.
                        mSearchWebView.startSearch(mEpubBook, mEditText.getText().toString(),
                                mSearchWebView.getCurrentIndex());
                    }
                }
            }, VIEW_MEASURING_DELAY);
        } else {
            mMoreButton.setEnabled(false);
        }
    }

    public void restartSearch() {
        // The results are cleared and the index is reset before searching, so the new search
        // begins at the first page with an empty list; re-enabling More undoes any disable left by
        // an earlier search that ran past the last page.
        mViewEmpty.setVisibility(View.GONE);
        mAdapter.clear();
        mSearchWebView.resetCurrentIndex();
        mMoreButton.setEnabled(true);
        startSearch();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void addMarginToWebView() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mSearchWebView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);

        final int sideMargin = Math.round(0 * metrics.density);
        // Density-independent units are turned into pixels: at density 2.0, 40 becomes 80 pixels
        // top and bottom, and the sides stay 0.
        final int upAndDownMargin = Math.round(40 * metrics.density);
        layoutParams.setMargins(sideMargin, upAndDownMargin, sideMargin, upAndDownMargin);
    }

    /**
     * Must be called after onCreateView, because it goes straight to mSearchWebView.
     */
    public void setDecrypter(Decrypter decrypter) {
        mSearchWebView.setDecrypter(decrypter);
    }

    /**
     * Holds the results accumulated across batches; addItems appends without notifying, and clear
     * both empties the list and notifies.
     */
    private class ResultAdapter extends BaseAdapter {

        private List<SearchResultItem> mItems;
        private LayoutInflater mInflater;

        public ResultAdapter() {
            mItems = new ArrayList<SearchResultItem>();
            // The adapter is built inside onCreateView, where getActivity is expected to be
            // attached.
            mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null only for an empty list; on a non-empty list, an out-of-range position
            // still throws.
            return (mItems.size() > 0 ? mItems.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            SearchViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.epub3reader_search_item, parent, false);
                holder = new SearchViewHolder();
                holder.txPosition = view.findViewById(R.id.search_item_position);
                holder.txParagraph = view.findViewById(R.id.search_item_paragraph);
                holder.txText = view.findViewById(R.id.search_item_text);
                view.setTag(holder);
            } else {
                holder = (SearchViewHolder) view.getTag();
            }

            // Rows are numbered from 1, and the paragraph label is always hidden.
            holder.txPosition.setText(String.valueOf(position + 1));
            holder.txParagraph.setVisibility(View.GONE);
            holder.txText.setText(Html.fromHtml(mItems.get(position).text));

            final int itemPosition = position;

            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    SearchResultItem item = (SearchResultItem) getItem(itemPosition);
                    if (item != null) {
                        int index = item.paragraphIndex;
                        // The tapped item's first rectangle anchors the position, and the
                        // rectangles of every result sharing its paragraphIndex are gathered so
                        // that all matches there are returned together.
                        Rect firstRectOfParagraph = item.rects.get(0);
                        ArrayList<Rect> rectsOfParagraph = new ArrayList<Rect>();
                        for (SearchResultItem iter : mItems) {
                            if (iter.paragraphIndex == index) {
                                rectsOfParagraph.addAll(iter.rects);
                            }
                        }

                        Intent intent = new Intent();

                        // The result is in hundredths of a percent: left 300 and spineWidth 1200
                        // give 300*10000/1200 = 2500. Math.max avoids division by zero when the
                        // width is 0.
                        int percent = firstRectOfParagraph.left * 10000 / Math.max(item.spineWidth, 1);
                        ELog.v(180220141,"onClick w: %d setResult %d sWsize[%d,%d] index: %d ",item.spineWidth,percent,mSearchWebView.getWidth(), mSearchWebView.getHeight(), item.paragraphIndex);
                        intent.putExtra(BundleKeys.SPINE_INDEX.name(), index);
                        intent.putExtra(BundleKeys.SPINE_PERCENT.name(), percent);
                        intent.putExtra(BundleKeys.SEARCH_RECTS.name(), rectsOfParagraph);
                        // paragraphIndex is sent as the spine index, and the host activity
                        // receives RESULT_OK and then finishes.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                    }
                }
            });

            return view;
        }

        public void addItems(List<SearchResultItem> items) {
            if (items != null && items.size() != 0) {
                // A null or empty batch is ignored; the others are copied and appended, and the
                // caller must notify the adapter.
                mItems.addAll(new ArrayList<SearchResultItem>(items));
            }
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        private class SearchViewHolder {

            TextView txPosition;
            TextView txParagraph;
            TextView txText;
        }
    }

    @Override
    public void onStop() {
        // When the fragment stops, it publishes the field's current text through
        // EpubBroadcastSender.
        EpubBroadcastSender.setSearchPattern(getActivity(), mEditText.getText().toString());
        super.onStop();
    }
}
