/*
 * Parses a display-options XML stream into an IBooksDisplayOptionsModel. Handlers nest from
 * display_options to platform to option. Each option's name attribute chooses which boolean flag
 * its element text sets, and unmatched elements are skipped. The caller's stream is closed in
 * finally, whether parsing succeeds or throws.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers;

import com.evderio.ebookreader.readers.epub.bookunpacker.IBooksDisplayOptionsModel;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public class IBooksDisplayOptionsParser extends XmlParser {

    private static void setFixedLayout(IBooksDisplayOptionsModel model, String value)
            throws IOException, XmlPullParserException {
        // Boolean.parseBoolean yields true only for "true" in any case; anything else, null
        // included, gives false.
        model.fixedLayout = Boolean.parseBoolean(value);
    }

    private static void setInteractive(IBooksDisplayOptionsModel model, String value)
            throws IOException, XmlPullParserException {
        model.interactive = Boolean.parseBoolean(value);
    }

    private static void setSpecifiedFonts(IBooksDisplayOptionsModel model, String value)
            throws IOException, XmlPullParserException {
        model.hasPublisherFonts = Boolean.parseBoolean(value);
    }

    /**
     * The name attribute picks the setter, and the element text is passed to it:
     * name="interactive" with text "true" sets interactive to true.
     */
    private void readOption(IBooksDisplayOptionsModel model) throws IOException, XmlPullParserException {
        String optionName = getAttribute("name");
        // Options with any other name match no case and leave the model unchanged.
        switch (optionName) {
            case "fixed-layout":
                onText2((s) -> setFixedLayout(model, s));
                break;
            case "interactive":
                onText2((s) -> setInteractive(model, s));
                break;
            case "specified-fonts":
                onText2((s) -> setSpecifiedFonts(model, s));
                break;
        }
    }

    private boolean parseOptionElement(IBooksDisplayOptionsModel model)
            throws IOException, XmlPullParserException {
        // A child that is not an option goes to skipElement, so parsing continues past it.
        return onElementWithoutChildren("option", () -> readOption(model))
                || skipElement();
    }

    private boolean parsePlatformElement(IBooksDisplayOptionsModel model)
            throws IOException, XmlPullParserException {
        // The same fallback one level up, for elements other than platform.
        return onElement("platform", () -> parseOptionElement(model))
                || skipElement();
    }

    public IBooksDisplayOptionsModel parseDisplayOptions(InputStream inputStream)
            throws XmlPullParserException, IOException {
        try {
            IBooksDisplayOptionsModel model = new IBooksDisplayOptionsModel();
            parse3(inputStream, "UTF-8", true);
            onElement("display_options", () -> parsePlatformElement(model));
            release();
            return model;
        } finally {
            inputStream.close();
        }
    }
}
