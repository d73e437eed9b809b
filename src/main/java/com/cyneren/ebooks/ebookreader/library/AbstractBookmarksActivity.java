/*
 * Shows a book's marks in a tabbed screen with four lists: all marks, bookmarks, notes and
 * highlights. onCreate builds the tabs, asks the subclass to load every mark, sorts them with
 * Bookmark.ByTimeComparator, lets the subclass split them into the three type lists, and then
 * binds one adapter per list. Each adapter holds the activity's list object itself, so a removal
 * becomes visible once its adapter is notified. A tap or the Open menu item goes to the mark
 * through the subclass. Delete removes the mark through the subclass, drops it from allMarks and
 * its type list, and refreshes every tab.
 */
package com.cyneren.ebooks.ebookreader.library;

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
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.jalvator.ebooks.ebookreader.model.PdfAnnotation;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.geometerplus.android.fbreader.BookmarkEditActivity;
import org.geometerplus.fbreader.library.Bookmark;

public abstract class AbstractBookmarksActivity extends TabActivity {

    /**
     * Filled by the subclass in initMarkLists. Each adapter keeps a reference to one of these
     * lists, so they must be changed in place and never reassigned after initAdapters.
     */
    protected List<PdfAnnotation> bookmarks = new LinkedList<PdfAnnotation>();
    protected List<PdfAnnotation> notes = new LinkedList<PdfAnnotation>();
    protected List<PdfAnnotation> highlights = new LinkedList<PdfAnnotation>();
    /**
     * Assigned from loadAllMarks and then sorted in place, so the subclass must return a
     * modifiable list.
     */
    protected List<PdfAnnotation> allMarks;

    protected ListView bookmarksView;
    protected ListView notesView;
    protected ListView highlightsView;
    protected ListView allMarksView;

    protected Drawable imageBookmark;
    protected Drawable imageNote;
    protected Drawable imageHighlight;

    public static final String REQUESTED_OPEN_NOTE_KEY = "com.cyneren.ebooks.ebookreader.library.RequestedOpenNote";
    /**
     * Applied to the text of every row in getView.
     */
    protected final Typeface tf = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    protected int textColor;

    /**
     * Item IDs for the row context menu, matched by the switch in onContextItemSelected.
     */
    private static final int OPEN_ITEM_ID = 0;
    private static final int EDIT_ITEM_ID = 1;
    private static final int DELETE_ITEM_ID = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tabs and list views must exist before initAdapters attaches adapters to them.
        initGUI();
        allMarks = loadAllMarks();
        Log.v(allMarks.size());
        // Sorting happens before initMarkLists, so the type lists keep the same order as the
        // all-marks list.
        Collections.sort(allMarks, new Bookmark.ByTimeComparator());
        initMarkLists();
        initAdapters();
    }

    /**
     * Each constructor attaches its adapter to the given ListView, so the instances need not be
     * kept. The highlights list is bound only when a highlights view exists.
     */
    private void initAdapters() {
        new BookmarksAdapter(bookmarksView, bookmarks);
        new BookmarksAdapter(notesView, notes);
        if(highlightsView != null) {
            new BookmarksAdapter(highlightsView, highlights);
        }
        new BookmarksAdapter(allMarksView, allMarks);
    }

    private void initGUI() {
        imageBookmark = this.getResources().getDrawable(R.drawable.ic_item_bookmark);
        imageNote = this.getResources().getDrawable(R.drawable.ic_item_note);
        imageHighlight = this.getResources().getDrawable(R.drawable.ic_item_highlight);
        final TabHost tabHost = getTabHost();
        // Inflates the marks layout into the tab content container, so createTab can later find
        // each list by its ID.
        LayoutInflater.from(this).inflate(R.layout.marks, tabHost.getTabContentView(), true);

        // All marks is added first, so it becomes the tab that opens first.
        allMarksView = createTab("allMarks", R.id.all_marks, R.drawable.tab_icon_all);
        bookmarksView = createTab("bookmarks", R.id.bookmarks, R.drawable.tab_icon_bookmark);
        notesView = createTab("notes", R.id.notes, R.drawable.tab_icon_note);

        initHighlightsView();

        // Read by getView for the text of every row.
        textColor = getResources().getColor(R.color.r2_selectedbook_gradient_start);
        int color = getResources().getColor(R.color.tab_bookmark_background);

        allMarksView.setBackgroundColor(color);
        bookmarksView.setBackgroundColor(color);
        notesView.setBackgroundColor(color);
        highlightsView.setBackgroundColor(color);
    }


    protected abstract List<PdfAnnotation> loadAllMarks();
    protected abstract void gotoMark(PdfAnnotation bookmark);
    protected abstract void initMarkLists();
    protected abstract void delete(PdfAnnotation bookmark);

    /**
     * Hook for subclasses that build the highlights tab differently.
     */
    protected void initHighlightsView(){
        highlightsView = createTab("highlights", R.id.highlights, R.drawable.tab_icon_highlight);
    }

    /**
     * Inflates a tab indicator showing the given icon and adds a tab whose content is the view
     * with ID res. It returns that view cast to ListView, so the layout must hold a ListView under
     * that ID.
     */
    protected ListView createTab(String tab, int res, int drawableID){
        final TabHost tabHost = getTabHost();

        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);

        ImageView tab_icon = (ImageView) tabIndicator.findViewById(R.id.tab_icon);
        tab_icon.setImageResource(drawableID);

        tabHost.addTab(tabHost.newTabSpec(tab)
                        .setIndicator(tabIndicator)
                        .setContent(res)
        );
        return (ListView)findViewById(res);
    }

    /**
     * Called after a delete. The adapters read the shared lists directly, so each adapter is told
     * that its data changed.
     */
    private void invalidateAllViews() {
        allMarksView.invalidateViews();
        ((BaseAdapter) allMarksView.getAdapter()).notifyDataSetChanged();
        bookmarksView.invalidateViews();
        ((BaseAdapter) bookmarksView.getAdapter()).notifyDataSetChanged();
        notesView.invalidateViews();
        ((BaseAdapter) notesView.getAdapter()).notifyDataSetChanged();
        if(highlightsView != null) {
            highlightsView.invalidateViews();
            ((BaseAdapter) highlightsView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean b = false;
        final int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
        // Assumes the current tab's content is a ListView backed by a BookmarksAdapter. That view
        // is the list whose row opened the menu.
        ListView lv = (ListView)getTabHost().getCurrentView();
        PdfAnnotation bookmark = ((BookmarksAdapter)lv.getAdapter()).getItem(position);
        switch (item.getItemId()) {
            case OPEN_ITEM_ID:
                gotoMark(bookmark);
                b  = true;
                break;
            case EDIT_ITEM_ID:
                // Starts the edit screen with request code 1 and passes no data about the selected
                // mark.
                Intent intent = new Intent(this, BookmarkEditActivity.class);
                startActivityForResult(intent, 1);
                b  = true;
                break;
            case DELETE_ITEM_ID:
                // The stored mark is deleted first. It is then removed from allMarks and from
                // exactly one type list: 'B' goes to bookmarks, 'N' to notes, and any other type
                // to highlights.
                delete(bookmark);
                allMarks.remove(bookmark);
                if(bookmark.getMarkType() == 'B') {
                    bookmarks.remove(bookmark);
                } else if(bookmark.getMarkType() == 'N') {
                    notes.remove(bookmark);
                } else {
                    highlights.remove(bookmark);
                }
                invalidateAllViews();
                b  = true;
                break;
            default:
                // Item IDs not handled here go to the default handling.
                b =  super.onContextItemSelected(item);
                break;
        }
        return b;
    }

    /**
     * Binds one mark list to one ListView and handles its taps and context menu. It holds the list
     * itself rather than a copy, so removals show after the adapter is notified.
     */
    private  final class BookmarksAdapter extends BaseAdapter
        implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {

        /**
         * The same list object the activity holds, not a copy.
         */
        private final List<? extends PdfAnnotation> myMarks;

        BookmarksAdapter(ListView listView, List<? extends PdfAnnotation> bookmarks) {
            myMarks = bookmarks;
            listView.setAdapter(this);
            listView.setOnItemClickListener(this);
            listView.setOnCreateContextMenuListener(this);
        }
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Only Open and Delete are added, with the mark's text as the menu header. Nothing is
            // added when the row has no item.
            final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            if (getItem(position) != null) {
                menu.setHeaderTitle(getItem(position).getText());
                menu.add(0, OPEN_ITEM_ID, 0, "Open");
                menu.add(0, DELETE_ITEM_ID, 0, "Delete");
            }
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final View   view;
            final ImageView bookmarkIcon;
            final TextView  bookmarkText;

            // Reuses a recycled row when one is given. The typeface and color are set again on
            // every call.
            if (convertView != null) {
                view = convertView;
            } else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.mark_item, parent, false);
            }
            bookmarkIcon = (ImageView) view.findViewById(R.id.mark_item_icon);
            bookmarkText = (TextView) view.findViewById(R.id.mark_item_text);
            bookmarkText.setTypeface(tf);
            bookmarkText.setTextColor(textColor);

            final IAnnotation bookmark = getItem(position);
            // A type other than 'B', 'N' or 'H' sets no icon here.
            switch(bookmark.getMarkType()) {
                case 'B':
                    bookmarkIcon.setImageDrawable(imageBookmark);
                    break;
                case 'N':
                    bookmarkIcon.setImageDrawable(imageNote);
                    break;
                case 'H':
                    bookmarkIcon.setImageDrawable(imageHighlight);
                    break;
            }
            bookmarkText.setText(bookmark.getText());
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
        public final PdfAnnotation getItem(int position) {
            return myMarks.get(position);
        }

        @Override
        public final long getItemId(int position) {
            // The ID is the position, so it shifts after a deletion.
            return position;
        }

        @Override
        public final int getCount() {
            return myMarks.size();
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap does the same as the Open menu item.
            final PdfAnnotation bookmark = getItem(position);
            gotoMark(bookmark);
        }
    }
}
