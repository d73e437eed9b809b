/*
 * Chooses an NCX or XHTML table-of-contents parser from the extension given at construction and
 * delegates to it, returning null when neither matches.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc;

import com.evderio.ebookreader.readers.epub.bookunpacker.TOC;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.ContentFilesParser;

import java.io.InputStream;
import java.util.Locale;

public class TocParserImpl implements ITocParser {

    private String extension;

    public TocParserImpl(String extension) {
        this.extension = extension;
    }

    /**
     * Matches by substring of the lower-cased extension, NCX before XHTML; an extension matching
     * neither gives null.
     */
    private ITocParser pickParser(String extension) {
        if (extension.toLowerCase(Locale.ENGLISH).contains(ContentFilesParser.TocExtension.NCX.extensionName))
            return new NcxParser();

        if (extension.toLowerCase(Locale.ENGLISH).contains(ContentFilesParser.TocExtension.XHTML.extensionName))
            return new XhtmlTocParser();

        return null;
    }


    @Override
    public TOC parse(InputStream is) {
        // A new parser is created on each call, so no parse state carries over between calls; when
        // no parser matches, the stream is not closed here.
        ITocParser parser = pickParser(this.extension);
        if (parser != null)
            return parser.parse(is);
        return null;
    }
}
