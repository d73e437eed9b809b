/*
 * Builds an EpubPackage from an OPF document using handlers that the constructor puts into
 * startElementCommand, keyed by element name, one per start tag. Each handler fills one part of
 * mPackage, so the package element must come first, and manifest or spine must open before their
 * items; otherwise a SAXException is thrown. The meta, title and creator handlers advance the
 * parser one event to read the text inside their element. After parsing, getPackage returns the
 * result.
 */
package biz.valnonix.epub3reader.epub.dom.opf;

import biz.valnonix.epub3reader.epub.dom.BaseXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.CommandElement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OpfXmlPullParserEventListener extends BaseXmlPullParserEventListener {
    /**
     * Null until the package handler runs; every other handler writes into this object.
     */
    EpubPackage mPackage;

    public EpubPackage getPackage() {
        return mPackage;
    }

    public OpfXmlPullParserEventListener() {
        //init commands for opf

        // package start
        startElementCommand.put(EpubPackage.XML_TAG, new CommandElement() {
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                // Each package start tag creates a new package and drops anything parsed before
                // it.
                mPackage = new EpubPackage();
            }
        });

        // manifest start
        startElementCommand.put(Manifest.XML_TAG, new CommandElement() { // manifest
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                // A manifest with no open package has nowhere to go, so parsing fails.
                if (mPackage == null) throw new SAXException();
                mPackage.manifest = new Manifest();
                mPackage.manifest.items = new HashMap<String, ManifestItem>();
            }
        });

        startElementCommand.put(ManifestItem.XML_TAG, new CommandElement() { // manifest Item
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                // An item needs an open manifest, so an item that comes before any manifest tag
                // stops parsing.
                if (mPackage == null || mPackage.manifest == null) throw new SAXException();

                ManifestItem item = new ManifestItem();
                item.id = parser.getAttributeValue(null, ManifestItem.XML_ATR_ID);
                item.href = parser.getAttributeValue(null, ManifestItem.XML_ATR_HREF);
                item.mediaType = parser.getAttributeValue(null, ManifestItem.XML_ATR_MEDIA_TYPE);
                item.properties = parser.getAttributeValue(null, ManifestItem.XML_ATR_PROPERTIES);
                // Keyed by id, so a repeated id replaces the earlier item, and a missing id is
                // stored under the null key, which HashMap allows.
                mPackage.manifest.items.put(item.id, item);
            }
        });

        // spine start
        startElementCommand.put(Spine.XML_TAG, new CommandElement() { // spine
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                if (mPackage == null) throw new SAXException();
                mPackage.spine = new Spine();
                mPackage.spine.itemrefs = new ArrayList<Itemref>();
            }
        });
        startElementCommand.put(Itemref.XML_TAG, new CommandElement() { // spine
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                // An itemref needs a spine opened earlier, or parsing stops.
                if (mPackage == null || mPackage.spine == null) throw new SAXException();

                Itemref item = new Itemref();
                item.idref = parser.getAttributeValue(null, Itemref.XML_ATR_IDREF);
                item.linear = isLinear(parser);
                mPackage.spine.itemrefs.add(item);
            }

            // Only a linear attribute equal to yes, ignoring case, counts; a missing attribute or
            // any other value gives false.
            private boolean isLinear(XmlPullParser parser) {
                String itemValue = parser.getAttributeValue(null, Itemref.XML_ATR_LINEAR);
                return (itemValue != null && Itemref.LINEAR_YES.compareToIgnoreCase(itemValue) == 0);
            }
        });

        // metadata start
        startElementCommand.put(Metadata.XML_TAG, new CommandElement() { // metadata
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                // There is no package check here, so this requires the package element to have
                // been seen already.
                mPackage.metadata = new Metadata();
                mPackage.metadata.metas = new ArrayList<Meta>();
            }
        });

        startElementCommand.put(Meta.XML_TAG, new CommandElement() { // meta
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                String name = parser.getAttributeValue(null, Meta.ATTR_NAME);
                // Only a meta named cover sets coverTag; a later cover meta overwrites an earlier
                // one.
                if (name != null && name.equals(Meta.META_COVER)) {
                    String coverTagId = parser.getAttributeValue(null, Meta.ATTR_CONTENT);
                    mPackage.metadata.coverTag = coverTagId;
                }
                Meta meta = new Meta();
                meta.property = parser.getAttributeValue(null, Meta.XML_ATR_PROPERTY);

                try {
                    // Moves one event forward to read the element's text; an empty meta yields its
                    // end tag instead, so text stays null.
                    int type = parser.next();
                    if (type == XmlPullParser.TEXT) {
                        meta.text = parser.getText();
                    }
                } catch (XmlPullParserException e) {
                    // Parser failures are wrapped so that run keeps its declared SAXException.
                    throw new SAXException(e);
                } catch (IOException e) {
                    throw new SAXException(e);
                }

                // Every meta is kept, including the cover meta and metas that have no text.
                mPackage.metadata.metas.add(meta);
            }
        });

        startElementCommand.put(Metadata.TAG_TITLE, new CommandElement() { // metadata title
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                // Any failure here is only printed, so title stays unset and parsing goes on.
                try {
                    int type = parser.next();
                    if (type == XmlPullParser.TEXT) {
                        // A later title element overwrites the text of an earlier one.
                        mPackage.metadata.title = parser.getText();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        startElementCommand.put(Metadata.TAG_CREATOR, new CommandElement() { // creator - author
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                try {
                    // Once an author is set, later creators are skipped without advancing the
                    // parser, so the first creator that yields text wins.
                    if (mPackage.metadata.author == null) {
                        int type = parser.next();
                        if (type == XmlPullParser.TEXT) {
                            mPackage.metadata.author = parser.getText();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        startElementCommand.put(Reference.XML_TAG, new CommandElement() { // reference
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                try {
                    String attributeValue = parser.getAttributeValue(null, Reference.ATTR_TYPE);
                    // Only a reference of type cover is used, and only when its href passes
                    // isImageFile.
                    if (attributeValue != null && attributeValue.equals(Reference.TYPE_COVER)) {
                        String coverFileName = parser.getAttributeValue(null, Reference.ATTR_HREF);
                        if (isImageFile(coverFileName)) {
                            mPackage.metadata.cover = coverFileName;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tests only the end of the name, with case kept: cover.jpg passes, while cover.JPG and
     * cover.jpeg do not.
     */
    public static boolean isImageFile(String fileName) {
        return fileName != null && (fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("gif") || fileName.endsWith("tiff"));
    }

}
