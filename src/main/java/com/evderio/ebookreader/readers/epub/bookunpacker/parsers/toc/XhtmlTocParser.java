/*
 * Reads an XHTML navigation document with jsoup and turns the nested links of its first nav
 * element into TocItems whose depth counts the enclosing ol lists.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc;

import com.evderio.ebookreader.readers.epub.bookunpacker.TOC;
import com.evderio.ebookreader.readers.epub.bookunpacker.TOC.TocItem;
import com.evderio.ebookreader.utils.SLogBase;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class XhtmlTocParser implements ITocParser {

    /**
     * Tag names are matched by substring in this order: ol raises the depth by one, li passes the
     * same depth down, and a name containing a adds an item; e.g. nav > ol > li > a gives depth 1,
     * and an ol nested inside that li gives depth 2.
     */
    private void collectItems(List<TocItem> items, Element element, int depth) {
        for (Element child : element.children()) {
            if (child.tagName().contains("ol")) {
                collectItems(items, child, depth + 1);
            } else if (child.tagName().contains("li")) {
                collectItems(items, child, depth);
            } else if (child.tagName().contains("a")) {
                String name = child.text();
                String href = child.attr("href");
                items.add(new TocItem(name, href, depth));
            }
        }
    }

    @Override
    public TOC parse(InputStream is) {
        // try-with-resources closes the caller's stream; a document with no nav, or an
        // IOException, gives null.
        try (InputStream inputStream = is) {
            // A null charset lets jsoup detect the encoding, and the empty base URI leaves href
            // values as written.
            Document document = Jsoup.parse(inputStream, null, "");
            Element element = document.select("nav").first();
            if (element != null) {
                List<TocItem> items = new ArrayList<>();
                collectItems(items, element, 0);
                TOC toc = new TOC(items);
                return toc;
            }
        } catch (IOException e) {
            SLogBase.rootLog.error(e, "Cannot parse .xhtml toc file");
        }
        return null;
    }
}
