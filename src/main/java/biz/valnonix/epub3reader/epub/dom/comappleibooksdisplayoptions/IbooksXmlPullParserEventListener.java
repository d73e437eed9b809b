/*
 * Detects fixed layout in display options: an option element whose name attribute is
 * "fixed-layout" and whose text is "true". The flag starts false and never resets, so a listener
 * reused for another file keeps an earlier true.
 */
package biz.valnonix.epub3reader.epub.dom.comappleibooksdisplayoptions;

import biz.valnonix.epub3reader.epub.dom.BaseXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.CommandElement;

import java.io.IOException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IbooksXmlPullParserEventListener extends BaseXmlPullParserEventListener {

    private boolean isFixedLayout = false;

    public IbooksXmlPullParserEventListener() {
        startElementCommand.put(Option.XML_TAG, new CommandElement() {
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                for (int i = 0, n = parser.getAttributeCount(); i < n; i++) {
                    if (Option.XML_ATR_NAME.equals(parser.getAttributeName(i))
                         && Option.XML_ATR_NAME_VALUE_FIXED_LAYOUT.equals(parser
                            .getAttributeValue(i))) {
                        try {
                            // Calling next moves the parser onto the option's text, so a comment
                            // or child tag before the text leaves the flag false; the match
                            // ignores case, so "TRUE" counts. Parse errors are printed and
                            // swallowed.
                            if (parser.next() == XmlPullParser.TEXT
                                    && Option.XML_TRUE.equalsIgnoreCase(parser.getText())) {
                                isFixedLayout = true;
                            }
                        } catch (XmlPullParserException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Only the first fixed-layout name attribute is examined.
                        break;
                    }
                }
            }
        });
    }

    public boolean isFixedLayout() {
        return isFixedLayout;
    }
}
