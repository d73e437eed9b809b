package org.melrodex.droids.mupdf.codec;

import android.content.Context;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.jalvator.ebooks.ebookreader.model.PdfDocumentMetadata;
import com.jalvator.ebooks.ebookreader.model.PdfHighlight;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import biz.valnonix.epub3reader.highlights.SymbolNode;
import org.melrodex.droids.mupdf.codec.exceptions.MuPdfInvalidDocumentException;

/**
 * An opened PDF book on the MuPDF engine (com.artifex.mupdf.fitz), known to the page calls by
 * its handle, with the book's highlights as the library keeps them.
 */
public class MuPdfDocument {

    private static final AtomicLong sLastHandle = new AtomicLong();
    private static final Map<Long, MuPdfDocument> sOpenDocuments = new ConcurrentHashMap<Long, MuPdfDocument>();

    private final Document mDocument;
    private final long mHandle;
    private final EBook mBook;
    private final Context mContext;
    private final int[] mPageHeights;
    private List<PdfHighlight> mHighlights = new ArrayList<PdfHighlight>();

    private MuPdfDocument(Document document, EBook book, Context context) {
        mDocument = document;
        mBook = book;
        mContext = context;
        mPageHeights = new int[document.countPages()];
        for (int i = 0; i < mPageHeights.length; i++) {
            Page page = document.loadPage(i);
            Rect bounds = page.getBounds();
            mPageHeights[i] = (int) (bounds.y1 - bounds.y0);
            page.destroy();
        }
        mHandle = sLastHandle.incrementAndGet();
        sOpenDocuments.put(mHandle, this);
    }

    public static MuPdfDocument openPdfDocument(EBook book, Context context) throws MuPdfInvalidDocumentException {
        return openPdfDocument(book, context, null);
    }

    /**
     * A protected document is refused: unlocking it is the store's DRM, which this engine does
     * not have.
     */
    public static MuPdfDocument openPdfDocument(EBook book, Context context, String password)
            throws MuPdfInvalidDocumentException {
        Document document;
        try {
            document = Document.openDocument(book.getPath());
        } catch (RuntimeException e) {
            throw new MuPdfInvalidDocumentException("cannot open " + book.getPath() + ": " + e.getMessage());
        }
        if (document.needsPassword()) {
            document.destroy();
            throw new MuPdfInvalidDocumentException("the document is protected: " + book.getPath());
        }
        MuPdfDocument result = new MuPdfDocument(document, book, context);
        result.loadHighlights();
        return result;
    }

    static MuPdfDocument getByHandle(long handle) {
        MuPdfDocument document = sOpenDocuments.get(handle);
        if (document == null) {
            throw new IllegalStateException("no open document with handle " + handle);
        }
        return document;
    }

    Document getFitzDocument() {
        return mDocument;
    }

    public long getDocumentHandle() {
        return mHandle;
    }

    public int getPageCount() {
        return mPageHeights.length;
    }

    public int getPageHeightByNumber(int pageNumber) {
        return mPageHeights[pageNumber];
    }

    /**
     * The pages one under the other.
     */
    public double getDocumentHeight() {
        double height = 0;
        for (int pageHeight : mPageHeights) {
            height += pageHeight;
        }
        return height;
    }

    public PdfDocumentMetadata getDocumentMetadata() {
        return new PdfDocumentMetadata(mDocument.getMetaData("info:Title"), mDocument.getMetaData("info:Author"));
    }

    public void recycle() {
        sOpenDocuments.remove(mHandle);
        mDocument.destroy();
    }

    /**
     * Reads the book's highlights from the library again.
     */
    public void loadHighlights() {
        mHighlights = new ArrayList<PdfHighlight>(Library.getInstance(mContext).getHighLightItemsByBook(mBook));
    }

    /**
     * The highlights that start, end or run through the page.
     */
    public List<PdfHighlight> getHighLightsByPageNumber(int pageNumber) {
        List<PdfHighlight> result = new ArrayList<PdfHighlight>();
        for (PdfHighlight highlight : mHighlights) {
            if (highlight.getPage() <= pageNumber && pageNumber <= highlight.getEndPage()) {
                result.add(highlight);
            }
        }
        return result;
    }

    /**
     * The highlight under the character, to be edited; null when there is none.
     */
    public PdfHighlight edit(int pageNumber, int charIndex) {
        SymbolNode point = new SymbolNode(pageNumber, charIndex);
        for (PdfHighlight highlight : mHighlights) {
            if (highlight.contains(point)) {
                return highlight;
            }
        }
        return null;
    }

    /**
     * Takes in the highlight being edited (in place of its stored copy, equal by id), so that the
     * page lists show it as it is now.
     */
    public void edit(PdfHighlight highlight) {
        int index = mHighlights.indexOf(highlight);
        if (index == -1) {
            mHighlights.add(highlight);
        } else {
            mHighlights.set(index, highlight);
        }
    }

    /**
     * Saves the highlight. Highlights it overlaps are merged into it and removed from the library.
     */
    public void insert(PdfHighlight highlight) {
        Library library = Library.getInstance(mContext);
        highlight.sort();
        for (PdfHighlight other : new ArrayList<PdfHighlight>(mHighlights)) {
            if (other != highlight && highlight.isIntersect(other)) {
                highlight.merge(other);
                mHighlights.remove(other);
                library.deleteRecord(other);
            }
        }
        if (highlight.getId() == -1) {
            library.addHighLight(highlight);
        } else {
            library.update(highlight);
        }
        edit(highlight);
    }
}
