/*
 * Builds a flat table of contents from the held URL list rather than from the input stream, giving
 * one level-0 item per URL.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc;

import android.net.Uri;

import com.evderio.ebookreader.readers.epub.bookunpacker.TOC;
import com.evderio.ebookreader.readers.epub.bookunpacker.TOC.TocItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DefaultTocParser implements ITocParser {

    private List<String> urls = new ArrayList<>();

    @Override
    public TOC parse(InputStream is) {
        return buildToc();
    }

    public TOC buildToc() {
        List<TocItem> items = new ArrayList<>();
        for (String url : urls) {
            String value = Uri.parse(url).getLastPathSegment();
            // A URL with no path segment gives null and is skipped; otherwise every ".html" is
            // removed from the title, so "book/ch1.html" becomes "ch1".
            if (value != null) {
                items.add(new TocItem(value.replace(".html", ""), url, 0));
            }
        }
        return new TOC(items);
    }
}
