/*
 * Dispatches pull-parser start and end tag events to commands registered by element name, so
 * subclasses only fill the two maps. Other event types are ignored, and a tag with no registered
 * command is skipped silently.
 */
package biz.valnonix.epub3reader.epub.dom;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

/**
 * This class do parsing base on XmlPullParser api and organise it to work as
 * SAX event listener
 */
public class BaseXmlPullParserEventListener implements XmlPullParserEventListener {

    protected Map<String, CommandElement> startElementCommand = new HashMap<String, CommandElement>();
    protected Map<String, CommandElement> endElementCommand = new HashMap<String, CommandElement>();

    @Override
    public void onEvent(int event, XmlPullParser parser) throws SAXException {
        if (event == XmlPullParser.START_TAG || event == XmlPullParser.END_TAG) {
            String name = parser.getName();
            // The namespace prefix is stripped before lookup, so "opf:rootfile" and "rootfile"
            // both reach the command keyed "rootfile"; a key registered with a prefix would never
            // match.
            int colon = name.lastIndexOf(':');
            if (colon >= 0) {
                name = name.substring(colon + 1);
            }
            if (event == XmlPullParser.START_TAG) {
                CommandElement command = startElementCommand.get(name);
                if (command != null) {
                    command.run(parser);
                }
            } else if (event == XmlPullParser.END_TAG) {
                CommandElement command = endElementCommand.get(name);
                if (command != null) {
                    command.run(parser);
                }
            }
        }
    }
}
