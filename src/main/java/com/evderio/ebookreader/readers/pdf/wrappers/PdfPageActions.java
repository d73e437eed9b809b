/*
 * Wraps one MuPDF Page for links, rendering, text extraction, search and bounds. Native PDF
 * libraries are loaded once when the class is initialised. Text work goes through getTextBlocks,
 * which walks the structured text as blocks, lines, spans and chars. countChars and
 * extractCharData use the same walk, so counts and indices line up. releasePage destroys the page,
 * and no other method may be used after it.
 */
package com.evderio.ebookreader.readers.pdf.wrappers;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.webkit.URLUtil;

import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Rect;
import com.artifex.mupdf.fitz.StructuredText;
import com.artifex.mupdf.fitz.android.AndroidDrawDevice;
import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.readers.pdf.models.PageMatrix;
import com.evderio.ebookreader.readers.pdf.models.PageTextBox;
import com.evderio.ebookreader.readers.pdf.models.PdfLink;
import com.evderio.ebookreader.readers.pdf.models.PdfPoint;
import com.evderio.ebookreader.readers.pdf.models.PdfRect;
import com.evderio.ebookreader.readers.pdf.pdfnative.misc.LinksLoader;
import com.evderio.ebookreader.readers.pdf.pdfnative.models.Bounds;
import com.evderio.ebookreader.readers.pdf.pdfnative.models.Link;
import com.evderio.ebookreader.readers.pdf.pdfnative.utils.LibsLoader;
import com.evderio.ebookreader.utils.SLogBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for the Page.
 */
public class PdfPageActions {

    static {
        // Runs once on class initialisation, before any page method can reach native code.
        LibsLoader.loadPdf(EbookReaderAppBase.getAppContext());
    }

    private Page page;
    private LinksLoader linksLoader;



    public PdfPageActions(Page page) {
        this.page = page;
        this.linksLoader = new LinksLoader();
    }


    // ----------------------------------------------------
    // Links
    // ----------------------------------------------------

    private PdfLink createGotoLink(int targetPage, Bounds bounds) {
        // Top-left and bottom-right corners become the two points of the link rectangle.
        PdfPoint pointBoundFrom = new PdfPoint(bounds.left, bounds.top);
        PdfPoint pointBoundTo = new PdfPoint(bounds.right, bounds.bottom);
        PdfRect boundsRect = new PdfRect(pointBoundFrom, pointBoundTo);
        PdfLink.DataGoto dataGoto = new PdfLink.DataGoto(targetPage, boundsRect);

        return new PdfLink(PdfLink.Type.GOTO, dataGoto, boundsRect);
    }

    private PdfLink createUriLink(String targetUri, Bounds bounds) {
        PdfRect boundsRect = new PdfRect(new PdfPoint(bounds.left, bounds.top)
                ,  new PdfPoint(bounds.right, bounds.bottom));
        return new PdfLink(PdfLink.Type.URI, new PdfLink.DataUri(targetUri), boundsRect);
    }

    private boolean hasBytes(Link link) {
        // Links that carry bytes are treated as URI links, and all others as in-document jumps.
        return link.bytes != null && link.bytes.length != 0;
    }

    private byte[] truncateAtControl(byte[] uri) {
        int controlCharPos = -1;
        for(int i = 0 ; i < uri.length ; i++) {
            byte element = uri[i];
            if (Character.isISOControl(element)) {
                controlCharPos = i;
                break;
            }
        }
        if (controlCharPos != -1) {
            // Copies only the bytes before the control character into a new array.
            byte[] targetUri = new byte[controlCharPos];
            System.arraycopy(uri, 0, targetUri, 0, targetUri.length);

            return targetUri;
        } else {
            return uri;
        }
    }



    /**
     * Returns an empty list when the loader finds no links.
     */
    public List<PdfLink> getLinks() {
        Link[] fitzLinks = linksLoader.load(page);

        List<PdfLink> pdfLinks = new ArrayList<>();
        if (fitzLinks == null) {
            return  pdfLinks;
        }

        for (Link fitzLink : fitzLinks) {
            PdfLink link;
            if (hasBytes(fitzLink)) {
                byte[] path = truncateAtControl(fitzLink.bytes);
                // Decodes with the platform default charset.
                String targetUri = new String(path);

                // only network links are kept as URI links
                if (URLUtil.isNetworkUrl(targetUri)) {
                    link = createUriLink(targetUri, fitzLink.bounds);
                    pdfLinks.add(link);
                }

            } else {
                // Goto links with no bytes use the link's page number as the target.
                link = createGotoLink(fitzLink.page, fitzLink.bounds);
                pdfLinks.add(link);
            }
        }

        return pdfLinks;
    }



    // ----------------------------------------------------
    // Other
    // ----------------------------------------------------

    public void releasePage() {
        // Clearing the field makes a second call a no-op.
        if (page != null) {
            page.destroy();
            page = null;
        }
    }


    /**
     * The six values map one to one onto the MuPDF Matrix in the order a to f.
     */
    public void render(PageMatrix matrix, Bitmap bitmap) {
        Matrix matr = new Matrix(matrix.a, matrix.b, matrix.c, matrix.d, matrix.e, matrix.f);
        AndroidDrawDevice device = new AndroidDrawDevice(bitmap);
        try {
            // If run throws, close is skipped, but destroy still frees the device.
            page.run(device, matr);
            device.close();
        } finally {
            device.destroy();
        }
    }

    /**
     * Each char takes four box slots, x0, y0, x1 and y1, at cur*4. The span and line indices count
     * across the whole page, not within a block. All arrays must be sized from countChars(), with
     * the box array four times that size.
     */
    public void extractCharData(float[] charcomplexBox, int[] spansMap, char[] charData, int[] linesMap) {
        StructuredText.TextBlock[] blocks = getTextBlocks();
        int span; int line;
        span = line = 0;
        int cur = 0;
        // The counters only ever increase, so span and line numbers grow in reading order. Two
        // chars share a number only when they share a span or line.
        for (StructuredText.TextBlock block : blocks) {
            for (StructuredText.TextLine textLine : block.lines) {
                for (StructuredText.TextSpan textSpan : textLine.spans) {
                    for (StructuredText.TextChar ch : textSpan.chars) {
                        // The code point is cast to char, so characters outside the Basic
                        // Multilingual Plane are truncated.
                        char charChar = (char) ch.c;

                        charcomplexBox[cur*4] = ch.bbox.x0;
                        charcomplexBox[cur*4+1] = ch.bbox.y0;
                        charcomplexBox[cur*4+2] = ch.bbox.x1;
                        charcomplexBox[cur*4+3] = ch.bbox.y1;
                        spansMap[cur] = span;
                        linesMap[cur] = line;
                        charData[cur] = charChar;
                        cur++;
                    }
                    span++;
                }
                line++;
            }
        }
    }

    public List<PageTextBox> searchText(String text) {
        // Each matching area becomes one PageTextBox, with the same edges as its rect.
        Rect[] resRects = page.search(text);

        List<PageTextBox> pageTextBoxes = new ArrayList<>();
        for (Rect resRect : resRects) {
            PageTextBox resTextBox = new PageTextBox();
            resTextBox.left = resRect.x0;
            resTextBox.top = resRect.y0;
            resTextBox.right = resRect.x1;
            resTextBox.bottom = resRect.y1;

            pageTextBoxes.add(resTextBox);
        }

        return  pageTextBoxes;
    }


    public RectF getBounds() {
        // Copies the MuPDF rect into an Android RectF, edge for edge.
        Rect resRect = page.getBounds();
        RectF res = new RectF(resRect.x0, resRect.y0, resRect.x1, resRect.y1);
        return res;
    }

    /**
     * Walks the same hierarchy as extractCharData, so the count matches the number of char slots
     * it fills.
     */
    public int countChars() {
        StructuredText.TextBlock[] blocks = getTextBlocks();
        int cur = 0;
        for (StructuredText.TextBlock block : blocks) {
            for (StructuredText.TextLine textLine : block.lines) {
                for (StructuredText.TextSpan textSpan : textLine.spans) {
                    for (StructuredText.TextChar ch : textSpan.chars) {
                        cur++;
                    }
                }
            }
        }

        return cur;
    }

    private StructuredText.TextBlock[] getTextBlocks() {
        StructuredText.TextBlock[] blocks;
        try {
            // The blocks are read before the structured text is destroyed, and the finally block
            // frees the native object even if reading fails.
            StructuredText st = page.toStructuredText();
            try {
                blocks = st.getBlocks();
            } finally {
                st.destroy();
            }
        } catch (Exception e) {
            SLogBase.LOG.printError(e);
            SLogBase.logException(e);
            // On failure it logs and returns no blocks, so countChars gives 0 and extractCharData
            // writes nothing.
            blocks = new StructuredText.TextBlock[0];
        }
        return blocks;
    }

}
