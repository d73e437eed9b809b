package org.melrodex.droids.mupdf.codec;

import com.artifex.mupdf.fitz.Outline;
import com.jalvator.ebooks.ebookreader.model.OutlineLink;

import java.util.ArrayList;
import java.util.List;

/**
 * The table of contents of an open MuPdfDocument.
 */
public class MuPdfOutline {

    private final long mDocumentHandle;

    public MuPdfOutline(long documentHandle) {
        mDocumentHandle = documentHandle;
    }

    /**
     * Every entry that leads to a page, in reading order, children after their parent.
     */
    public List<OutlineLink> getOutline() {
        List<OutlineLink> links = new ArrayList<OutlineLink>();
        add(MuPdfDocument.getByHandle(mDocumentHandle).getFitzDocument().loadOutline(), links);
        return links;
    }

    private static void add(Outline[] outlines, List<OutlineLink> links) {
        if (outlines == null) {
            return;
        }
        for (Outline outline : outlines) {
            if (outline.page >= 0) {
                links.add(new OutlineLink(outline.title, outline.page + 1));
            }
            add(outline.down, links);
        }
    }
}
