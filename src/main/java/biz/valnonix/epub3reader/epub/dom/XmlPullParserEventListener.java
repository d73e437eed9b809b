package biz.valnonix.epub3reader.epub.dom;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

/**
 * Interface represents XML start document, start element, end element, end
 * document, text node, which is same as SAX, but works with XmlPullParser api
 * 
 */
public interface XmlPullParserEventListener {

    /**
     * Handle event. Method is same as SAX.startElement
     * 
     * @param event
     *            if event = {@link XmlPullParser#START_TAG} or event =
     *            {@link XmlPullParser#END_TAG} call {@link XmlPullParser#getName()}
     *            return element name
     * @throws SAXException
     */
    public void onEvent(int event, XmlPullParser parser) throws SAXException;
}
