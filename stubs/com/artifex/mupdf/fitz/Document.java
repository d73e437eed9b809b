/*
 * Stand-in for MuPDF's com.artifex.mupdf.fitz.Document (a native renderer that no registry here
 * serves). Only the members the app calls; the PDF work is handed to Apache PDFBox. Like MuPDF,
 * failures are RuntimeExceptions.
 */
package com.artifex.mupdf.fitz;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Document {
    /**
     * Null while the document needs a password that was not given.
     */
    private PDDocument pdf;
    private PDFRenderer renderer;

    private Document(PDDocument pdf) {
        this.pdf = pdf;
    }

    /**
     * Only PDF files open in this stub. MuPDF also opens formats such as EPUB, XPS and images, but
     * here PDFBox cannot load those, and the failure comes back as the RuntimeException below.
     */
    public static Document openDocument(String filename) {
        try {
            return new Document(Loader.loadPDF(new File(filename)));
        } catch (InvalidPasswordException e) {
            return new Document(null);
        } catch (IOException e) {
            throw new RuntimeException("cannot open document '" + filename + "'", e);
        }
    }

    public boolean needsPassword() {
        return pdf == null;
    }

    public int countPages() {
        return pdf().getNumberOfPages();
    }

    public Page loadPage(int number) {
        if (number < 0 || number >= countPages()) {
            throw new RuntimeException("invalid page number: " + number);
        }
        return new Page(this, number);
    }

    /**
     * Null when the document has no outline.
     */
    public Outline[] loadOutline() {
        PDDocumentOutline outline = pdf().getDocumentCatalog().getDocumentOutline();
        return outline == null || !outline.hasChildren() ? null : toOutlines(outline);
    }

    private Outline[] toOutlines(PDOutlineNode node) {
        List<Outline> outlines = new ArrayList<>();
        for (PDOutlineItem item : node.children()) {
            Outline outline = new Outline();
            outline.title = item.getTitle();
            outline.page = findPage(item);
            outline.down = item.hasChildren() ? toOutlines(item) : null;
            outlines.add(outline);
        }
        return outlines.toArray(new Outline[0]);
    }

    private int findPage(PDOutlineItem item) {
        try {
            PDPage page = item.findDestinationPage(pdf);
            return page == null ? -1 : pdf.getPages().indexOf(page);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * Keys "info:Title", "info:Author", ... read the document information dictionary. Null when the
     * entry is missing.
     */
    public String getMetaData(String key) {
        // Only "info:" keys give a value here. MuPDF also answers keys such as "format" and
        // "encryption", which give null in this stub.
        if (key.startsWith("info:")) {
            return pdf().getDocumentInformation().getCustomMetadataValue(key.substring("info:".length()));
        }
        return null;
    }

    public void destroy() {
        if (pdf != null) {
            try {
                pdf.close();
            } catch (IOException ignored) {
            }
            pdf = null;
            renderer = null;
        }
    }

    PDDocument pdf() {
        if (pdf == null) {
            throw new RuntimeException("document is not open");
        }
        return pdf;
    }

    PDFRenderer renderer() {
        if (renderer == null) {
            renderer = new PDFRenderer(pdf());
        }
        return renderer;
    }
}
