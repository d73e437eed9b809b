/*
 * Routes highlight actions from the reader UI to the page currently shown by the EPUB reading
 * view. Save and delete both call saveHighlight on that page, with true and false. Cancel ends
 * highlight mode there, and each of these does nothing when no page is current. Starting is passed
 * to the reading view itself.
 */
package com.evderio.ebookreader.readers.epub.listeners;

import com.evderio.ebookreader.readers.epub.engine.fragments.Epub3Fragment;
import com.evderio.ebookreader.readers.epub.engine.views.EpubPageView;
import com.evderio.ebookreader.readers.epub.engine.views.EpubView2;
import com.evderio.ebookreader.readers.listeners.BaseReaderAnnotationsListener;

public class EpubAnnotationsListener extends BaseReaderAnnotationsListener<Epub3Fragment> {
    @Override public void onHighlightSave() {
        ((EpubView2)controller.reader.getReadingView())
                .getCurrentPageView()
                .ifPresent(EpubAnnotationsListener::saveHighlight);
    }

    private static void saveHighlight(EpubPageView p) {
        p.saveHighlight(true);
    }

    @Override public void onHighlightDelete() {
        ((EpubView2)controller.reader.getReadingView())
                .getCurrentPageView()
                .ifPresent(EpubAnnotationsListener::deleteHighlight);
    }

    private static void deleteHighlight(EpubPageView pageView) {
        pageView.saveHighlight(false);
    }

    @Override
    public void onHighlightCancel() {
        ((EpubView2)controller.reader.getReadingView())
                .getCurrentPageView()
                .ifPresent(EpubPageView::endHighlightMode);
    }

    @Override
    public void onHighlightStart() {
        // Starts highlighting on the current page of the reading view.
        controller.reader.getReadingView().startHighlightMode();
    }
}
