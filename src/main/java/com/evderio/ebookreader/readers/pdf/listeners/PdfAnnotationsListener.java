package com.evderio.ebookreader.readers.pdf.listeners;

import com.evderio.ebookreader.readers.listeners.BaseReaderAnnotationsListener;
import com.evderio.ebookreader.readers.pdf.PdfFragment;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.utils.ScreenOrientation;

public class PdfAnnotationsListener extends BaseReaderAnnotationsListener<PdfFragment> {

    @Override
    public void onHighlightSave() {
        PdfReaderView readingView = controller.reader.getReadingView();

        if (readingView != null) {
            readingView.fetchHighlightText();
        }

        endAnnotationMode();
    }

    @Override
    public void onHighlightDelete() {
        PdfReaderView readingView = controller.reader.getReadingView();

        if (readingView != null) {
            readingView.deleteHighlightAnnotation();
        }

        endAnnotationMode();
    }

    @Override
    public void onHighlightCancel() {
        endAnnotationMode();
    }

    /**
     * The save, delete and cancel paths all end here: highlight mode off, pending highlight
     * committed, orientation unlocked.
     */
    private void endAnnotationMode() {
        // The reading view may be null here, as the callers allow, and the highlight calls are then
        // skipped.
        final PdfReaderView readingView = controller.reader.getReadingView();

        if (readingView != null) {
            readingView.setHighlightMode(false);
            readingView.commitHighlightAnnotation();
        }

        ReaderActivity readerActivity = controller.getActivity();

        // getActivity() may return null, and the orientation unlock is then skipped.
        if (readerActivity != null) {
            ScreenOrientation.unlockOrientation(readerActivity);
        }
    }

    @Override
    public void onHighlightStart() {
        final PdfReaderView readingView = controller.reader.getReadingView();
        // This toggles rather than only starting, so each call flips highlight mode.
        readingView.setHighlightMode(!readingView.isHighlightModeEnabled());
    }
}
