/*
 * Feeds an XML file or string through a Decrypter, strips any leading byte order mark, and drives
 * an XmlPullParser over the result, passing each event to a listener. Both entry points pick the
 * reader charset from the detected mark, or the platform default when there is none, and both
 * share startParse for the event loop. Errors are printed and swallowed, so callers get no signal
 * that parsing stopped early.
 */
package biz.valnonix.epub3reader.utils;

import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.epub.dom.XmlPullParserEventListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {

    public static void parseXmlFile(XmlPullParser xpp, File xmlFile, Decrypter decrypter, XmlPullParserEventListener xmlPullParserEventListener) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(xmlFile);
            // false drops the detected mark from the stream, so the parser never sees it.
            BOMInputStream ibom = new BOMInputStream(decrypter.decrypt(fis), false, new ByteOrderMark[] { ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE,
                    ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE });
            InputStreamReader is;

            // Without a mark, bytes are decoded with the platform default charset.
            if (!ibom.hasBOM())
                is = new InputStreamReader(ibom);
            else
                is = new InputStreamReader(ibom, ibom.getBOMCharsetName());

            xpp.setInput(is);

            startParse(xpp, xmlPullParserEventListener);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void parseXmlString(XmlPullParser xpp, String xmlString, Decrypter decrypter, XmlPullParserEventListener xmlPullParserEventListener) {
        try {
            // The string becomes bytes in the platform default charset before decryption.
            BOMInputStream ibom = new BOMInputStream(decrypter.decrypt(new ByteArrayInputStream(xmlString.getBytes())), false, new ByteOrderMark[] { ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE,
                    ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE });
            InputStreamReader is;

            if (!ibom.hasBOM())
                is = new InputStreamReader(ibom);
            else
                is = new InputStreamReader(ibom, ibom.getBOMCharsetName());

            xpp.setInput(is);

            startParse(xpp, xmlPullParserEventListener);

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Any other exception, including a runtime one from the decrypter or the listener, is
            // also only printed.
            e.printStackTrace();
        }
    }

    private static void startParse(XmlPullParser xpp, XmlPullParserEventListener xmlPullParserEventListener) {
        try {
            int eventType;

            // next() is called before the first event is handled, so the listener never receives
            // START_DOCUMENT, and END_DOCUMENT ends the loop without being passed on.
            while ((eventType = xpp.next()) != XmlPullParser.END_DOCUMENT) {
                xmlPullParserEventListener.onEvent(eventType, xpp);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            // A SAXException from the listener stops the loop the same way a parse error does.
            e.printStackTrace();
        }
    }
}
