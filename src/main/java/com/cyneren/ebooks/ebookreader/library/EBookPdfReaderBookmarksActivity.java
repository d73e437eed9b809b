/*
 * Concrete marks screen for the PDF reader. It loads the marks of the book passed in the starting
 * intent from Library, sorts them by type character, and deletes marks through Library. Choosing a
 * mark returns a result to the caller and finishes the screen. The result holds the mark type, the
 * page and, for highlights, the start character index.
 */
package com.cyneren.ebooks.ebookreader.library;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.IntentKey;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.jalvator.ebooks.ebookreader.model.PdfAnnotation;
import com.jalvator.ebooks.ebookreader.model.PdfHighlight;

import java.util.ArrayList;
import java.util.List;

public class EBookPdfReaderBookmarksActivity extends AbstractBookmarksActivity{

    public static final String REQUESTED_OPEN_NOTE_KEY =
            "com.cyneren.ebooks.ebookreader.library.RequestedOpenNote";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void gotoMark(PdfAnnotation bookmark) {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        intent.putExtra(IntentKey.bookmarkType.name(), bookmark.getMarkType());
        intent.putExtra(IntentKey.targetPageNumber.name(), bookmark.getPage());
        // A mark of type 'H' must be a PdfHighlight, or the cast fails.
        if (bookmark.getMarkType() == 'H'){
            intent.putExtra(IntentKey.startHighLightIndex.name(), ((PdfHighlight)bookmark).getCharacter());
        }
        finish();
    }

    @Override
    protected void initHighlightsView(){
        // The view is looked up by ID before its tab is added, and the list returned by createTab
        // is not kept.
        highlightsView = (ListView)findViewById(R.id.highlights);
        createTab("highlights", R.id.highlights, R.drawable.tab_icon_highlight);
    }

    @Override
    protected List<PdfAnnotation> loadAllMarks() {
        // Reads the book serialized under the readingBook key. The copy into an ArrayList gives
        // the base class a list it can sort and remove from.
        EBook readingBook = (EBook) getIntent().getSerializableExtra(IntentKey.readingBook.name());
        return new ArrayList<PdfAnnotation>(Library.getInstance(this).getAllPdfRecordsByBook(readingBook));
    }

    @Override
    protected void initMarkLists() {
        for (PdfAnnotation mark : allMarks ){
            // Marks of any other type appear only in the all-marks tab.
            switch(mark.getMarkType()) {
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
        Log.v(bookmarks.size());
    }

    protected void delete(PdfAnnotation bookmark) {
        // Removes the stored record, while the base class updates the in-memory lists.
        Library.getInstance(this).deleteRecord(bookmark);
    }

}
