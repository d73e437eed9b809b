/*
 * Describes the PDF reader to the reader framework: which files it opens, which settings have
 * steps, and that layout is fixed and scrolling vertical. It creates the PdfFragment, its
 * controller builder and a new listener of each kind on every call. readMetadata opens the file by
 * itself, apart from any fragment, to read title and author and to render the first page as a
 * cover bitmap.
 */
package com.evderio.ebookreader.readers.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.pdf.codec.PdfDocument;
import com.evderio.ebookreader.readers.pdf.codec.PdfPage;
import com.evderio.ebookreader.readers.pdf.listeners.PdfAnnotationsListener;
import com.evderio.ebookreader.readers.pdf.listeners.PdfSearchListener;
import com.evderio.ebookreader.readers.pdf.listeners.PdfSettingsListener;
import com.evderio.ebookreader.readers.pdf.listeners.PdfSliderMenuListener;
import com.evderio.ebookreader.readers.pdf.misc.BitmapDataOptimizer;
import com.evderio.ebookreader.readers.pdf.models.BitmapData;
import com.evderio.ebookreader.readers.pdf.models.PageMatrix;
import com.evderio.ebookreader.readers.pdf.models.PdfDocumentMetadata;
import com.evderio.ebookreader.readers.pdf.models.PdfReadingPlaceTextCursor;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.ui.BaseReaderControllerBuilder;

import java.io.File;

public class PdfPlugin implements ReaderPlugin<PdfFragment, PdfSliderMenuListener, PdfAnnotationsListener, PdfSettingsListener, PdfSearchListener> {

    @Override
    public boolean canOpen(String path) {
        // Matches by suffix only and is case-sensitive: "book.pdf" passes, "book.PDF" does not.
        return path.endsWith("pdf");
    }

    @Nullable
    @Override
    public StepProperties getLineSpacingSteps() {
        return null;
    }

    @Nullable
    @Override
    public StepProperties getFontSizeSteps() {
        // Font size is the only one of the three step settings that has values for PDFs; line
        // spacing and padding return null.
        return new StepProperties(100, 500, 50, 100);
    }

    @Nullable
    @Override
    public StepProperties getPaddingSteps() {
        return null;
    }

    @Nullable
    @Override
    public boolean isFixedLayout() {
        return true;
    }

    @Override
    public PdfFragment getReaderFragment() {
        return new PdfFragment();
    }

    @Override
    public ReaderBookMetadata readMetadata(Context context, File file, File outDir) throws Exception {
        ReaderBookMetadata readerBookMetadata = new ReaderBookMetadata();
        // A separate document instance from any open fragment's document; the finally block closes
        // it.
        PdfDocument doc = PdfDocument.openDocument(context, file.getAbsolutePath());
        PdfPage page = null;
        try {
            PdfDocumentMetadata metadata = doc.getMetadata();
            readerBookMetadata.title = metadata.title;
            readerBookMetadata.author = metadata.author;

            page = doc.getPage(0);
            float[] matrix = page.computeMatrix(page.getPageWidth(), page.getPageHeight(), new RectF(0, 0, 1, 1));
            // computeMatrix returns six values, which are copied in order into the PageMatrix used
            // for rendering.
            PageMatrix pageMatrix = new PageMatrix(matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);
            BitmapDataOptimizer bitmapDataOptimizer = new BitmapDataOptimizer();
            BitmapData initialDims = new BitmapData(page.getPageWidth(), page.getPageHeight(), Bitmap.Config.ARGB_8888);
            initialDims = bitmapDataOptimizer.optimize(context, initialDims);
            // The bitmap is sized from the optimizer's output, not from the raw page size.
            Bitmap bitmap = Bitmap.createBitmap(initialDims.width, initialDims.height, initialDims.bitmapConfig);
            readerBookMetadata.cover = bitmap;
            // If render throws, the finally block still releases the page and the document, and
            // the exception propagates to the caller.
            page.render(pageMatrix, bitmap, false);
            return readerBookMetadata;
        } finally {
            // The page and the document hold native memory and the open file, released whether or
            // not the cover was made.
            if (page != null) {
                page.releaseActions();
            }
            doc.close();
        }
    }

    @Override
    public BaseReaderControllerBuilder<PdfFragment, PdfSliderMenuListener, PdfAnnotationsListener, PdfSettingsListener, PdfSearchListener> createControllerBuilder(PdfFragment pdfFragment) {
        return new PdfReaderControllerBuilder(this, pdfFragment);
    }

    @Override
    public boolean isRangeInside(PositionTextCursor first, PositionTextCursor rangeStart, PositionTextCursor rangeEnd, PositionTextCursor last) {
        // Only the page distance between first and rangeStart counts: pages 7 and 9 are inside, 7
        // and 10 are not.
        return Math.abs(PdfReadingPlaceTextCursor.getPage(first) - PdfReadingPlaceTextCursor.getPage(rangeStart)) <= 2;
    }

    @Override
    public boolean isPagedMode() {
        return false;
    }

    @Override
    public boolean isPositionVisible(PositionTextCursor cursor) {
        return true;
    }

    @Override
    public void setBookChangedListener(OnBookChangedListener onBookChangedListener) {
        // do nothing
    }

    @Override
    public PositionTextCursor findPosition(String position) {
        if (TextUtils.isEmpty(position)) {
            // A null or empty position falls back to a fixed default cursor string.
            return PositionTextCursor.parse("0,0,0,1000");
        }
        return PositionTextCursor.parse(position);
    }

    @Override
    public PdfAnnotationsListener getAnnotationsListener() {
        return new PdfAnnotationsListener();
    }

    @Override
    public PdfSearchListener getSearchListener() {
        return new PdfSearchListener();
    }

    @Override
    public PdfSettingsListener getSettingsListener() {
        return new PdfSettingsListener();
    }

    @Override
    public ScrollingDirection getScrollingDirection() {
        return ScrollingDirection.VERTICAL;
    }

    @Override
    public PdfSliderMenuListener getSliderMenuListener() {
        return new PdfSliderMenuListener();
    }
}
