/*
 * Reads an NCX table of contents with a pull parser into an NcxModel, then flattens its nav-point
 * tree into TocItems that carry their nesting depth. Element handlers are small methods joined
 * with short-circuit ||, so the first handler that accepts the current element wins and
 * skipElement consumes anything unrecognised. Nav points are built recursively: each navPoint
 * start tag creates a child of its parent, and that child's own content is read through a fresh
 * listener bound to it. Any failure is logged and parse returns null.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc;

import com.evderio.ebookreader.readers.epub.bookunpacker.NcxModel;
import com.evderio.ebookreader.readers.epub.bookunpacker.NcxModel.NavPoint;
import com.evderio.ebookreader.readers.epub.bookunpacker.TOC;
import com.evderio.ebookreader.readers.epub.bookunpacker.TOC.TocItem;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings({"ClassExplicitlyExtendsThrowable", "MethodOnlyUsedFromInnerClass"})
public class NcxParser extends XmlParser implements ITocParser {

    // The stream is closed in finally whether parsing succeeds or throws, so callers need not
    // close it; release runs only when parsing succeeds.
    private NcxModel parseNcxModel(InputStream is) throws XmlPullParserException, IOException {
        NcxModel ncxModel;
        try {
            ncxModel = new NcxModel();
            parse3(is, "UTF-8", true);
            onElement("ncx", () -> readNcx(ncxModel));
            release();
        } finally {
            is.close();
        }
        return ncxModel;
    }

    @SuppressWarnings("SameParameterValue")
    private static void addNavPoints(List<TocItem> items, int level, List<NavPoint> navPoints) {
        for(NavPoint navPoint : navPoints) {
            items.add(new TocItem(navPoint.label, navPoint.src, level));

            List<NavPoint> children = navPoint.children;
            if (children != null && children.size() > 0) {
                addNavPoints(items, level + 1, children);
            }
        }
    }

    private static void addTopLevelNavPoints(List<TocItem> items, List<NavPoint> navPoints) {
        addNavPoints(items, 0, navPoints);
    }

    private boolean readLabelText(NavPoint navPoint) throws IOException, XmlPullParserException {
        return onText2((value) -> navPoint.label = value);
    }

    private boolean readNavLabel(NavPoint navPoint) throws IOException, XmlPullParserException {
        return onElement("text", () -> readLabelText(navPoint));
    }

    private void readContent(NavPoint navPoint) throws IOException, XmlPullParserException {
        navPoint.src = getAttribute("src");
    }

    // Runs at a navPoint start tag: the new point is attached to its parent at once and kept in
    // currentRef so that finishNavPoint can fill it.
    private void readNavPoint(Ref<NavPoint> currentRef, NavPoint navPoint) throws IOException, XmlPullParserException {
        currentRef.value = new NavPoint();
        currentRef.value.id = getAttribute("id");
        navPoint.children.add(currentRef.value);
    }

    // When positioned on a start tag, reads the new point's nested content with a listener bound
    // to that point; this recursion is what gives entries their depth.
    private void finishNavPoint(Ref<NavPoint> currentRef) throws IOException, XmlPullParserException {
        if (isStartTag()) {
            navPointListener(currentRef.value).check();
        }
    }

    // navLabel text becomes the label and the content src becomes the link; other elements are
    // skipped.
    private boolean readNavPointChildren(NavPoint navPoint, Ref<NavPoint> currentRef) throws IOException, XmlPullParserException {
        return   onElement ("navLabel", () -> readNavLabel(navPoint))
                || onElementWithoutChildren("content", () -> readContent(navPoint))
                || onElementWithStartEnd("navPoint", () -> readNavPoint(currentRef, navPoint), () -> finishNavPoint(currentRef))
                || skipElement()
        ;
    }

    // Each listener gets its own Ref, so sibling and nested navPoints never share the
    // current-point slot.
    private Listener navPointListener(NavPoint navPoint) {
        Ref<NavPoint> currentRef = new Ref<>();
        return () -> readNavPointChildren(navPoint, currentRef);
    }

    private static void setDocTitle (NcxModel ncxModel, String title) throws IOException, XmlPullParserException {
        ncxModel.docTitle = title;
    }

    private boolean readDocTitleText (NcxModel ncxModel) throws IOException, XmlPullParserException {
        return onText2((value) -> setDocTitle (ncxModel, value));
    }

    private boolean readDocTitle (NcxModel ncxModel) throws IOException, XmlPullParserException {
        return onElement ("text", () -> readDocTitleText(ncxModel));
    }

    private static void setDocAuthor (NcxModel ncxModel, String author) throws IOException, XmlPullParserException {
        ncxModel.docAuthor = author;
    }

    private boolean readDocAuthorText (NcxModel ncxModel) throws IOException, XmlPullParserException {
        return onText2((value) -> setDocAuthor(ncxModel, value));
    }

    private boolean readDocAuthor (NcxModel ncxModel) throws IOException, XmlPullParserException {
        return onElement ("text", () -> readDocAuthorText(ncxModel));
    }

    // navMap is treated as the root nav point: its direct children become the level-0 entries.
    private boolean readNavMap(NcxModel ncxModel) throws IOException, XmlPullParserException {
        return navPointListener(ncxModel.navMap).check();
    }

    private static void setPageList (NcxModel ncxModel) throws IOException, XmlPullParserException {
        ncxModel.hasPageList = true;
    }

    // For pageList only a flag is set; its entries are not read.
    private boolean readNcx (NcxModel ncxModel) throws IOException, XmlPullParserException {
        return   onElement           ("docTitle" , () -> readDocTitle   (ncxModel))
                || onElement           ("docAuthor", () -> readDocAuthor  (ncxModel))
                || onElement           ("navMap"   , () -> readNavMap     (ncxModel))
                || onElementWithoutChildren("pageList" , ()  -> setPageList (ncxModel))
                || skipElement()
        ;
    }

    private List<TocItem> buildTocItems(NcxModel ncxModel) {
        List<TocItem> items = new ArrayList<>();
        addTopLevelNavPoints(items, ncxModel.navMap.children);
        return items;
    }

    // Any exception, including a malformed document, is logged and gives null rather than an empty
    // TOC.
    @Override
    public TOC parse(InputStream is) {
        try {
            NcxModel ncxModel = parseNcxModel(is);
            return new TOC(buildTocItems(ncxModel));
        } catch (Exception e) {
            SLogBase.rootLog.error(e, "Cannot parse .ncx toc file");
            return null;
        }
    }
}
