/*
 * Callback run for a matched tag, reading from the parser.
 */
package biz.valnonix.epub3reader.epub.dom;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

public interface CommandElement {
    public void run(XmlPullParser parser) throws SAXException;
}
