/*
 * Lists the current book's annotations in four tabs (all marks, bookmarks, notes and highlights)
 * and lets the user jump to or delete one. onCreate builds the tabs, loads the marks from Library
 * for the current book id, sorts them by time and splits them by type character into three lists
 * before the adapters bind them. Each BookmarksAdapter attaches itself to its list view as
 * adapter, click listener and context menu listener, and it holds the activity's own list. That
 * lets delete change the lists and then refresh every view. Choosing a mark returns its location
 * through a result intent built by EpubActivity.
 */
package com.belnevo.ebookreader.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.bookslider.EpubActivity;
import com.evderio.ebookreader.library.Library;
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;
import com.belnevo.ebookreader.bookmark.EpubHighlight;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.BookmarkEditActivity;
import org.geometerplus.fbreader.library.Bookmark;

public class Epub3BookmarksActivity extends TabActivity {

	protected static final Typeface TYPEFACE = Typeface.create(Typeface.SERIF, Typeface.NORMAL);

	/**
	 * Ordinals serve as context menu item ids: onCreateContextMenu adds items with ordinal(), and
	 * onContextItemSelected maps the id back with values()[id], so both sides follow the constant
	 * order.
	 */
	private enum ContextMenuItem {
		OPEN_ITEM_ID, EDIT_ITEM_ID, DELETE_ITEM_ID,
	}

	protected ListView allMarksView;
	protected ListView bookmarksView;
	protected ListView highlightsView;
	protected ListView notesView;

	protected Drawable imageBookmark;
	protected Drawable imageNote;
	protected Drawable imageHighlight;
	protected int textColor;

	/**
	 * allMarks holds the loaded list, and the other three are filled from it by initMarkLists;
	 * each mark lands in at most one of them.
	 */
	protected List<EpubAnnotation> allMarks;
	protected List<EpubAnnotation> bookmarks = new LinkedList<EpubAnnotation>();
	protected List<EpubAnnotation> notes = new LinkedList<EpubAnnotation>();
	protected List<EpubAnnotation> highlights = new LinkedList<EpubAnnotation>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GUI
		initGUI();

		// Data
		allMarks = loadAllMarks();
		Log.v(allMarks.size());

		// Sorting before initMarkLists means the per-type lists inherit the time order, since they
		// are filled by walking allMarks in order.
		Collections.sort(allMarks, new Bookmark.ByTimeComparator());
		initMarkLists();
		initAdapters();
	}

	private void initAdapters() {

		// Each constructor binds the adapter to its list view, which keeps the adapter reachable
		// after this method returns.
		final BookmarksAdapter bookmarksAdapter = new BookmarksAdapter(bookmarksView, bookmarks);
		final BookmarksAdapter notesAdapter = new BookmarksAdapter(notesView, notes);
		final BookmarksAdapter highlightsAdapter = new BookmarksAdapter(highlightsView, highlights);
		final BookmarksAdapter allMarksAdapter = new BookmarksAdapter(allMarksView, allMarks);
	}

	private void initGUI() {

		imageBookmark = getResources().getDrawable(R.drawable.ic_item_bookmark);
		imageNote = getResources().getDrawable(R.drawable.ic_item_note);
		imageHighlight = getResources().getDrawable(R.drawable.ic_item_highlight);

		final TabHost tabHost = getTabHost();

		// The marks layout goes into the tab content first, because createTab hands each tab its
		// list view by id and then finds that view.
		LayoutInflater.from(this).inflate(R.layout.marks, tabHost.getTabContentView(), true);

		allMarksView = createTab("allMarks", R.id.all_marks, R.drawable.tab_icon_all);
		bookmarksView = createTab("bookmarks", R.id.bookmarks, R.drawable.tab_icon_bookmark);
		notesView = createTab("notes", R.id.notes, R.drawable.tab_icon_note);
		highlightsView = createTab("highlights", R.id.highlights, R.drawable.tab_icon_highlight);

		textColor = getResources().getColor(R.color.r2_selectedbook_gradient_start);
		final int backgroundColor = getResources().getColor(R.color.tab_bookmark_background);
		allMarksView.setBackgroundColor(backgroundColor);
		bookmarksView.setBackgroundColor(backgroundColor);
		notesView.setBackgroundColor(backgroundColor);
		highlightsView.setBackgroundColor(backgroundColor);
	}

	/**
	 * Each tab gets an inflated indicator showing idDrawable, uses tag as its identifier and shows
	 * the view idListView as content. The returned list view is that same content view.
	 */
	protected ListView createTab(String tag, int idListView, int idDrawable) {

		final TabHost tabHost = getTabHost();
		final View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);
		final ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
		icon.setImageResource(idDrawable);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(tabIndicator).setContent(idListView));

		return (ListView) findViewById(idListView);
	}

	/**
	 * Assumes every list view already has its adapter, so this may run only after initAdapters.
	 */
	private void invalidateAllViews() {

		((BaseAdapter) allMarksView.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) bookmarksView.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) notesView.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) highlightsView.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = menuInfo.position;

		boolean returnFlag = true;
		// The item is looked up in the adapter of the visible tab, which is the list the context
		// menu was opened from, so a position means the same mark in both.
		ListView currentView = (ListView) getTabHost().getCurrentView();
		final EpubAnnotation bookmark = ((BookmarksAdapter) currentView.getAdapter()).getItem(position);
		switch (ContextMenuItem.values()[item.getItemId()]) {
		case OPEN_ITEM_ID:
			gotoMark(bookmark);
			break;
		case EDIT_ITEM_ID:
			final Intent intent = new Intent(this, BookmarkEditActivity.class);
			
			// Calling edit activity waiting for result
			startActivityForResult(intent, 1);
			break;
		case DELETE_ITEM_ID:
			delete(bookmark);
			break;
		default:
			returnFlag = super.onContextItemSelected(item);
		}
		return returnFlag;
	}

	protected void gotoMark(EpubAnnotation mark) {

		// Bookmarks and notes jump by spine index and percent within that spine item, while
		// highlights are cast to EpubHighlight and jump by text cursor. Any other type sets no
		// result here, and the screen finishes in every case.
		switch (mark.getMarkType()) {
		case 'B':
		case 'N':
			setResult(Activity.RESULT_OK, EpubActivity.prepareResultDataGoTo(mark.getSpineIndex(), mark.getSpinePercent()));
			break;
		case 'H':
			EpubHighlight highlight = (EpubHighlight) mark;
			setResult(Activity.RESULT_OK, EpubActivity.prepareHighlightResultDataGoTo(highlight.getTextCursor()));
			break;
		default:
			break;
		}
		finish();
	}

	protected List<EpubAnnotation> loadAllMarks() {
		// Marks are fetched for the book that Library reports as current.
		final Library library = Library.getInstance(this);
		String bookId = library.getCurrentBookID();
		return library.getEpub3AllIBookmarks(bookId);
	}

	protected void initMarkLists() {

		for (EpubAnnotation mark : allMarks) {
			// Type characters other than B, N and H stay only in allMarks.
			switch (mark.getMarkType()) {
			case 'B':
				bookmarks.add(mark);
				break;
			case 'N':
				notes.add(mark);
				break;
			case 'H':
				highlights.add(mark);
				break;
			}
		}
	}

	protected void delete(EpubAnnotation mark) {

		// The mark is removed from storage first, then from allMarks and from its type list. All
		// four views are refreshed because the mark showed in the all-marks tab and in one typed
		// tab.
		Library.getInstance(this).deleteEpub3(mark);
		allMarks.remove(mark);

		switch (mark.getMarkType()) {
		case 'B':
			bookmarks.remove(mark);
			break;
		case 'N':
			notes.remove(mark);
			break;
		case 'H':
			highlights.remove(mark);
			break;
		}
		invalidateAllViews();
	}

	private final class BookmarksAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

		/**
		 * This is the same list instance the activity owns, so removals made in delete show up
		 * here after notifyDataSetChanged.
		 */
		private final List<? extends EpubAnnotation> myMarks;

		BookmarksAdapter(ListView listView, List<? extends EpubAnnotation> bookmarks) {

			myMarks = bookmarks;
			listView.setAdapter(this);
			listView.setOnItemClickListener(this);
			listView.setOnCreateContextMenuListener(this);
		}

		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

			// The header is the mark's text, and only Open and Delete entries are added, with enum
			// ordinals as their ids.
			int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
			if (getItem(position) != null) {
				menu.setHeaderTitle(getItem(position).getText());
				menu.add(0, ContextMenuItem.OPEN_ITEM_ID.ordinal(), 0, "Open");
				menu.add(0, ContextMenuItem.DELETE_ITEM_ID.ordinal(), 0, "Delete");
			}
		}

		public final View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row is reused, otherwise mark_item is inflated. Font and colour are set
			// on each call because a recycled row keeps its earlier settings.
			final View view = (convertView != null) ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.mark_item, parent, false);

			final ImageView imageView = (ImageView) view.findViewById(R.id.mark_item_icon);
			final TextView textView = (TextView) view.findViewById(R.id.mark_item_text);
			textView.setTypeface(TYPEFACE);
			textView.setTextColor(textColor);

			final EpubAnnotation mark = getItem(position);

			// The icon is chosen by type character: B shows the bookmark image, N the note image
			// and H the highlight image.
			switch (mark.getMarkType()) {
			case 'B':
				imageView.setImageDrawable(imageBookmark);
				break;
			case 'N':
				imageView.setImageDrawable(imageNote);
				break;
			case 'H':
				imageView.setImageDrawable(imageHighlight);
				break;
			default:
			}
			textView.setText(mark.getText());
			return view;
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final boolean isEnabled(int position) {
			return true;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final EpubAnnotation getItem(int position) {
			return myMarks.get(position);
		}

		@Override
		public final int getCount() {
			return myMarks.size();
		}

		/**
		 * Tapping a row opens the mark directly, the same as the Open menu entry.
		 */
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			final EpubAnnotation mark = getItem(position);
			gotoMark(mark);
		}
	}
}
