/*
 * Feeds the reader's slider menu: getProgress reports the current page against the book's page
 * count, and only the search action is handled.
 */
package com.evderio.ebookreader.readers.epub.listeners;

import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.readers.epub.engine.fragments.Epub3Fragment;
import com.evderio.ebookreader.readers.epub.engine.views.EpubView2;
import com.evderio.ebookreader.readers.listeners.BaseReaderSliderMenuListener;
import com.evderio.ebookreader.readers.listeners.ReaderSliderMenuListener;
import com.evderio.ebookreader.readers.ui.ReaderState;

public class EpubSliderMenuListener extends BaseReaderSliderMenuListener<Epub3Fragment> {

    @Override
    public ReaderSliderMenuListener.ProgressData getProgress() {
        EpubView2 epubView = controller.reader.getReadingView();
        EpubBook epubBook = epubView.getAdapter().getBook();

        // With no book loaded, 0 of 1 keeps the total above zero.
        if (epubBook == null)
            return new ReaderSliderMenuListener.ProgressData(0, 1);
        // The current page comes from the reading view and the total from the book's pagination.
        return new ReaderSliderMenuListener.ProgressData(epubView.getCurrentPage(), epubBook.pagination.getPageCount());
    }

    @Override
    public boolean onMenuItemSelected(ReaderSliderMenuListener.Action action) {
        switch (action) {
            // Search is passed to the controller's state as the ON_SEARCH transition and reported
            // as handled; other actions return false.
            case SEARCH:
                controller.state.canTransition(ReaderState.Transitions.ON_SEARCH);
                return true;
            default:
                return false;
        }
    }
}
