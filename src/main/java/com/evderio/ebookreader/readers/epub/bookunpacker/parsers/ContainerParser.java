/*
 * Reads META-INF/container.xml from an EPUB archive and returns a ContainerModel holding each
 * rootfile entry found under container/rootfiles, in document order, with its full-path and
 * media-type attributes. readContainer opens the zip entry and starts the pull parser inherited
 * from XmlParser. Nested element handlers then append to the one model they share.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker.parsers;

import com.evderio.ebookreader.readers.epub.bookunpacker.ContainerModel;
import com.evderio.ebookreader.readers.epub.engine.utils.UtilsZip;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ContainerParser extends XmlParser {

    private void addRootFile(ContainerModel model) throws IOException, XmlPullParserException {
        ContainerModel.RootFile rootFile = new ContainerModel.RootFile();
        rootFile.fullPath = getAttribute("full-path");
        rootFile.mediaType = getAttribute("media-type");
        model.rootFiles.add(rootFile);
    }

    private boolean parseRootFileElement(ContainerModel model) throws IOException, XmlPullParserException {
        return onElementWithoutChildren("rootfile", () -> addRootFile(model));
    }

    private boolean parseRootFilesElement(ContainerModel model) throws IOException, XmlPullParserException {
        return onElement("rootfiles",
                () -> parseRootFileElement(model));
    }

    /**
     * Parser state and the zip record are released in finally, so an XML or I/O failure still
     * frees them; the exception then propagates to the caller.
     */
    public ContainerModel readContainer(File epubFile) throws XmlPullParserException, IOException {
        UtilsZip.ZipRecord record = UtilsZip.getEntryOrThrow(epubFile, "META-INF/container.xml");
        ContainerModel model = new ContainerModel();

        try {
            parse3(record.getInputStream(), "UTF-8", true);
            onElement("container",
                    () -> parseRootFilesElement(model));
        } finally {
            release();
            record.close2();
        }
        return model;
    }

}
