/*
 * An opened PDF document built on PdfDocumentActions. It caches the page count, outline, per-page
 * heights and overall size (widest page by summed height). Annotations are kept in a list that
 * reloadAnnotations refills from the optional DocumentAnnotationListener. addAnnotation notifies
 * that listener and then reloads, so the list reflects what the listener returns. Pages are opened
 * on demand as PdfPage objects, and close releases the underlying document.
 */
package com.evderio.ebookreader.readers.pdf.codec;

import android.content.Context;
import android.graphics.Point;

import androidx.annotation.Nullable;

import com.artifex.mupdf.fitz.Page;
import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.pdf.PdfFragment;
import com.evderio.ebookreader.readers.pdf.codec.exceptions.PdfInvalidDocumentException;
import com.evderio.ebookreader.readers.pdf.codec.exceptions.PdfPasswordRequiredException;
import com.evderio.ebookreader.readers.pdf.codec.exceptions.PdfWrongPasswordEnteredException;
import com.evderio.ebookreader.readers.pdf.models.CodecPageInfo;
import com.evderio.ebookreader.readers.pdf.models.Decoder;
import com.evderio.ebookreader.readers.pdf.models.PdfDocumentMetadata;
import com.evderio.ebookreader.readers.pdf.models.PdfElementTextCursor;
import com.evderio.ebookreader.readers.pdf.pdfnative.utils.LibsLoader;
import com.evderio.ebookreader.readers.pdf.wrappers.PdfDocumentActions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class PdfDocument {
    private final int pageCount;
    private PdfDocumentMetadata metadata;
    private List<ContentsItem> contents;
    /**
     * Empty when no listener was given; loadAnnotations then yields an empty list and no
     * notifications are sent.
     */
    private Optional<PdfFragment.DocumentAnnotationListener> annotationListener = Optional.empty();
    private Point documentSize;
    /**
     * Indexed by zero-based page index.
     */
    private int[] pageHeights;

    private List<ReaderAnnotation> annotations;

    private PdfDocumentActions actions;

    static {
        // The native PDF library is loaded once, when the class is initialized, before any
        // constructor uses actions.
        LibsLoader.loadPdf(EbookReaderAppBase.getAppContext());
    }

    /**
     * actions must be opened first, because page count, outline, heights and size are all read
     * from it. The annotation list stays empty until reloadAnnotations runs, which
     * openDocumentWithListener does right away.
     */
    private PdfDocument(String filePath, String outputDirectory, @Nullable PdfFragment.DocumentAnnotationListener annotationListener) {
        actions = PdfDocumentActions.open(filePath, outputDirectory);
        pageCount = actions.getPageCount();
        metadata = null;
        annotations = new ArrayList<>();
        contents = actions.getOutline();
        pageHeights = readPageHeights();
        setDocumentSize(computeSize());
        this.annotationListener = Optional.ofNullable(annotationListener);
    }

    /**
     * Width is the widest page and height is the sum of all page heights; for example, pages of
     * 600x800 and 500x700 give 600x1500.
     */
    private Point computeSize() {
        Point point = new Point(0, 0);

        for (int i = 0; i < actions.getPageCount(); i++) {
            CodecPageInfo info = actions.getPageInfo(i);
            point.x = Math.max(point.x, info.width);
            point.y += info.height;
        }

        return point;
    }

    public static PdfDocument openDocument(Context context, String filePath) throws PdfPasswordRequiredException, PdfWrongPasswordEnteredException, PdfInvalidDocumentException {
        return openDocumentWithListener(context, filePath, null);
    }

    /**
     * The output directory name is the request id with its hyphens removed. Annotations are loaded
     * from the listener before the document is returned.
     */
    public static PdfDocument openDocumentWithListener(Context context, String filePath, @Nullable PdfFragment.DocumentAnnotationListener annotationListener) throws PdfPasswordRequiredException, PdfWrongPasswordEnteredException, PdfInvalidDocumentException {
        String outputDirectory = EB20Decipher.fetchRequestId().replace("-", "");

        PdfDocument document = new PdfDocument(filePath, outputDirectory, annotationListener);

        document.reloadAnnotations(context);

        return document;
    }

    /**
     * Returns the listener's highlights, or a new empty list when there is no listener.
     */
    private List<ReaderAnnotation> loadAnnotations(Context context) {
        return annotationListener.map(PdfFragment.DocumentAnnotationListener::getHighlights)
                .orElse(new ArrayList<>());
    }

    private void setDocumentSize(Point computeSize) {
        this.documentSize = computeSize;
    }

    private int[] readPageHeights() {

        int count = actions.getPageCount();

        int[] heights = new int[count];

        for (int i = 0; i < count; i++) {
            heights[i] = actions.getPageInfo(i).height;
        }
        return heights;
    }

    public void close() {
        actions.close();
    }


    /**
     * Finds the first non-null annotation whose range contains the cursor built from x and y. It
     * removes that annotation from this list only and returns it; it returns null when none
     * matches. The listener is not notified.
     */
    public ReaderAnnotation removeAnnotationAt(int x, int y) {
        ReaderAnnotation anchor,
                hit = null;

        for (Iterator<ReaderAnnotation> iterator = annotations.iterator(); iterator.hasNext(); ) {
            if ((anchor = iterator.next()) != null &&
                    anchor.range != null &&
                    anchor.range.contains(PdfElementTextCursor.create(x, y))) {
                hit = anchor;
                break;
            }
        }
        if (hit != null) {
            annotations.remove(hit);
        }

        return hit;
    }

    /**
     * Returns null when the page cannot be loaded; otherwise the page's links are loaded before it
     * is returned.
     */
    public PdfPage openPage(Decoder decoder, int pageIndex) {
        Page page = actions.loadPage(pageIndex);
        PdfPage opened = null;
        if (page != null) {
            opened = new PdfPage(decoder,
                    this,
                    page,
                    pageIndex);
            opened.applyActions();
        }
        return opened;
    }

    /**
     * Skips null or rangeless entries and keeps each annotation whose page span includes the
     * index; one running from page 2 to page 4 appears on pages 2, 3 and 4.
     */
    public List<ReaderAnnotation> getAnnotationsOnPage(final int pageIndex) {
        return StreamSupport.stream(annotations)
                .filter(PdfDocument::isValid)
                .filter(ap -> isOnPage(pageIndex, ap))
                .collect(Collectors.toList());
    }

    /**
     * An id of -1 goes through notifyCreated and any other id through notifyUpdated. The list is
     * then rebuilt from the listener, so the added entry remains only if the listener returns it.
     */
    public void addAnnotation(Context context, ReaderAnnotation annotation) {
        annotations.add(annotation);

        if (annotation.id == -1L) {
            annotationListener.ifPresent(l -> notifyCreated(annotation, l));
        } else {
            annotationListener.ifPresent(l -> notifyUpdated(annotation, l));
        }

        reloadAnnotations(context);
    }

    private static void notifyCreated(ReaderAnnotation annotation, PdfFragment.DocumentAnnotationListener listener) {
        listener.removeHighlight(annotation);
    }

    /**
     * Both ends are inclusive, and ap.range must be non-null.
     */
    private static boolean isOnPage(int pageIndex, ReaderAnnotation ap) {
        return PdfElementTextCursor.getPage(ap.range.start) <= pageIndex
                && PdfElementTextCursor.getPage(ap.range.end) >= pageIndex;
    }

    private static void notifyUpdated(ReaderAnnotation annotation, PdfFragment.DocumentAnnotationListener listener) {
        listener.addHighlight(annotation);
    }

    private static boolean isValid(ReaderAnnotation ap) {
        return ap != null && ap.range != null;
    }

    public void removeAnnotation(ReaderAnnotation annotation) {
        annotations.remove(annotation);
    }

    /**
     * There is no bounds check; pageNumber must be between 0 and getPageCount() - 1.
     */
    public int getPageHeight(int pageNumber) {
        return pageHeights[pageNumber];
    }

    /**
     * Replaces the whole list with whatever the listener currently returns.
     */
    public void reloadAnnotations(Context context) {
        annotations.clear();
        annotations = loadAnnotations(context);
    }

    public int getDocumentHeight() {
        return documentSize.y;
    }

    /**
     * The page is opened without a decoder, so its closePage does nothing; only releaseActions
     * frees its native page.
     */
    public PdfPage getPage(int index) {
        return openPage(null, index);
    }

    /**
     * Metadata is read once on first request and cached after that.
     */
    public PdfDocumentMetadata getMetadata() {
        if (metadata == null) {
            metadata = actions.getMetadata();
        }
        return metadata;
    }

    public List<ContentsItem> getContents() {
        return contents;
    }

    public int getPageCount() {
        return pageCount;
    }
}
