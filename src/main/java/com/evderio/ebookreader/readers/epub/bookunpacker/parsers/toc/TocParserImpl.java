package com.evderio.ebookreader.readers.epub.bookunpacker.parsers.toc;

import com.evderio.ebookreader.readers.epub.bookunpacker.TOC;
import com.evderio.ebookreader.readers.epub.bookunpacker.parsers.ContentFilesParser;

import java.io.InputStream;
import java.util.Locale;

public class TocParserImpl implements ITocParser {

    private String location;

    public TocParserImpl(String location) {
        this.location = location;
    }

    /**
     * Matches by substring of the lower-cased location, NCX before XHTML; a location matching
     * neither gives null.
     */
    private ITocParser pickParser(String location) {
        if (location.toLowerCase(Locale.ENGLISH).contains(ContentFilesParser.TocExtension.NCX.extensionName))
            return new NcxParser();

        if (location.toLowerCase(Locale.ENGLISH).contains(ContentFilesParser.TocExtension.XHTML.extensionName))
            return new XhtmlTocParser();

        return null;
    }


    /**
     * With no matching parser the stream is not read and null is returned.
     */
    @Override
    public TOC parse(InputStream is) {
        ITocParser parser = pickParser(this.location);
        if (parser != null)
            return parser.parse(is);
        return null;
    }
}
