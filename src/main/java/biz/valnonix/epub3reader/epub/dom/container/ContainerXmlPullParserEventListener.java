/*
 * Builds a Container from container XML as start tags arrive. The container tag creates it,
 * rootfiles attaches an empty list, and each rootfile appends its full-path and media-type
 * attributes. The tags must nest in that order: a rootfiles tag before container, or a rootfile
 * tag before rootfiles, raises SAXException.
 */
package biz.valnonix.epub3reader.epub.dom.container;

import biz.valnonix.epub3reader.epub.dom.BaseXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.CommandElement;

import java.util.ArrayList;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;

public class ContainerXmlPullParserEventListener extends BaseXmlPullParserEventListener {

    private Container mContainer;

    public ContainerXmlPullParserEventListener() {
        startElementCommand.put(Container.XML_TAG, new CommandElement() {
            @Override
            public void run(XmlPullParser parser) {
                // A second container tag replaces the object and drops the root files read so far.
                mContainer = new Container();
            }
        });

        startElementCommand.put(RootFiles.XML_TAG, new CommandElement() {
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                if (mContainer == null) {
                    throw new SAXException();
                }
                mContainer.rootFilesElement = new RootFiles();
                // A repeated rootfiles tag likewise resets the list.
                mContainer.rootFilesElement.rootFiles = new ArrayList<>();
            }
        });

        startElementCommand.put(RootFile.XML_TAG, new CommandElement() {
            @Override
            public void run(XmlPullParser parser) throws SAXException {
                if (mContainer == null || mContainer.rootFilesElement == null) {
                    throw new SAXException();
                }
                RootFile rootFile = new RootFile();
                // A missing attribute gives null, and the null namespace makes the lookup ignore
                // namespaces.
                rootFile.fullPath = parser.getAttributeValue(null, RootFile.XML_ATR_FULL_PATH);
                rootFile.mediaType = parser.getAttributeValue(null, RootFile.XML_ATR_MEDIA_TYPE);
                mContainer.rootFilesElement.rootFiles.add(rootFile);
            }
        });
    }

    /**
     * Null until a container tag has been seen.
     */
    public Container getContainer() {
        return mContainer;
    }
}
