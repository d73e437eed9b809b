/*
 * Parses an iBooks display-options XML stream into flags for fixed layout, publisher fonts and
 * interactivity, read from option elements under display_options and platform.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class IBooksDisplayOptionsParser extends XmlParser {

    public IBooksDisplayOptionsParser() {
        super();
    }

    /**
     * The method takes ownership of the stream: the finally closes it whether parsing succeeds or
     * throws.
     */
    public IBooksDisplayOptionsModel parse(InputStream is) throws XmlPullParserException, IOException {
        try {
            final IBooksDisplayOptionsModel model = new IBooksDisplayOptionsModel();
            createParser(is, "UTF-8", true);
            on("display_options", () ->
                on("platform", () ->
                    onStart("option", () -> {
                        // Each recognised name registers a text handler for that option's content;
                        // any other name leaves the model's fields untouched.
                        switch (attr("name")) {
                            case "fixed-layout":
                                // Boolean.parseBoolean yields true only for "true" in any letter
                                // case, so "yes" or empty text gives false.
                                onText((text) -> model.fixedLayout = Boolean.parseBoolean((String) text));
                                break;
                            case "specified-fonts":
                                onText((text) -> model.hasPublisherFonts = Boolean.parseBoolean((String) text));
                                break;
                            case "interactive":
                                onText((text) -> model.interactive = Boolean.parseBoolean((String) text));
                                break;
                        }
                    }) || skip()
                ) || skip()
            );
            destroyParser();
            return model;
        } finally {
            is.close();
        }
    }

}
