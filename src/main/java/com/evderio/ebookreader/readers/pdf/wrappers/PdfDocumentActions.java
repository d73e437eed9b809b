/*
 * Wraps a MuPDF Document opened from a file path. The document is opened and authenticated with
 * the given password, then used for page sizes, pages, outline, page count and author and title
 * metadata. It owns the native document until close destroys it, so no other method may be called
 * after close.
 */
package com.evderio.ebookreader.readers.pdf.wrappers;

import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Outline;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.evderio.ebookreader.readers.models.ContentsItem;
import com.evderio.ebookreader.readers.pdf.Logs;
import com.evderio.ebookreader.readers.pdf.codec.exceptions.PdfInvalidDocumentException;
import com.evderio.ebookreader.readers.pdf.codec.exceptions.PdfPasswordRequiredException;
import com.evderio.ebookreader.readers.pdf.codec.exceptions.PdfWrongPasswordEnteredException;
import com.evderio.ebookreader.readers.pdf.misc.OutlineParser;
import com.evderio.ebookreader.readers.pdf.models.CodecPageInfo;
import com.evderio.ebookreader.readers.pdf.models.PdfDocumentMetadata;
import com.evderio.ebookreader.readers.pdf.pdfnative.misc.DocumentAuthenticator;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for the Document.
 */
public class PdfDocumentActions {

    private final Document document;
    private final String path;



    private PdfDocumentActions(String path, Document document) {
        this.document = document;
        this.path = path;
    }

    public static PdfDocumentActions open(String path , String password)
            throws  PdfPasswordRequiredException
                    , PdfWrongPasswordEnteredException
                    , PdfInvalidDocumentException {

        Document document = Document.openDocument(path);
        PdfDocumentActions documentActions = new PdfDocumentActions(path, document);
        // The boolean result of authentication is not checked here.
        documentActions.authenticate2(password);

        return documentActions;
    }

    private boolean authenticate2(String password) {
        DocumentAuthenticator authenticator = new DocumentAuthenticator();
        boolean authSuccess = authenticator.authenticate(document, password);
        return  authSuccess;
    }



    public  CodecPageInfo  getPageInfo(int pageNumber) {
        // The page is loaded only to read its bounds and is destroyed before returning.
        Page page = document.loadPage(pageNumber);

        Rect bounds = page.getBounds();
        // The casts drop the fraction, so bounds from 0 to 612.7 give a width of 612.
        int width = (int) (bounds.x1 - bounds.x0);
        int height = (int) (bounds.y1 - bounds.y0);
        CodecPageInfo cpi = new CodecPageInfo(width, height, 0, 0 , 0);
        page.destroy();

        return cpi;
    }

    public void close() {
        if (document != null) {
            document.destroy();
        }
    }

    /**
     * Returns null instead of throwing when MuPDF cannot load the page, so callers must check for
     * null.
     */
    public Page loadPage(int page) {
        Page resPage;
        try {
            resPage = document.loadPage(page);
        } catch (Exception e) {
            Logs.pdfLog.errorThrowable(e);
            resPage = null;
        }

        return resPage;
    }

    public List<ContentsItem> getOutline() {
        Outline[] items = document.loadOutline();
        // A document without an outline gives an empty, mutable list rather than null.
        if (items == null || items.length == 0) {
            return new ArrayList<ContentsItem>();
        }

        return new OutlineParser().parseOutlines(items);
    }

    public int getPageCount() {
        return document.countPages();
    }

    public PdfDocumentMetadata getMetadata() {
        // Either value may be missing in a given file, and both are passed to the metadata object
        // as returned.
        String author = document.getMetaData("info:Author");
        String title = document.getMetaData("info:Title");
        PdfDocumentMetadata info = new PdfDocumentMetadata(title, author);

        return info;
    }

}
