/*
 * Reads an EPUB's META-INF/container.xml from the archive and collects the full-path and
 * media-type of every rootfile element into a ContainerModel.
 */
package com.evderio.ebookreader.readers.epub.bookunpacker;

import com.evderio.ebookreader.readers.epub.engine.utils.UtilsZip;
import com.evderio.ebookreader.utils.xml.XmlParser;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ContainerParser extends XmlParser {

    public ContainerParser() {
        super();
    }

    public ContainerModel parse(File localFile) throws XmlPullParserException, IOException {
        // The entry is opened before the try, so a failed open leaves no record to close; once it
        // is open, the finally closes it after success and after parse errors alike.
        UtilsZip.ZipRecord record = UtilsZip.openEntry(localFile, "META-INF/container.xml");
        try {
        final ContainerModel model = new ContainerModel();

        // The parser must be created before the nested handlers run, and destroyParser comes after
        // them.
        createParser(record.getStream(), "UTF-8", true);
        on("container", () ->
            on("rootfiles", () ->
                onStart("rootfile", () -> {
                    ContainerModel.RootFile rootFile =  new ContainerModel.RootFile();
                    rootFile.fullPath = attr("full-path");
                    rootFile.mediaType = attr("media-type");
                    model.rootFiles.add(rootFile);
                })
            )
        );
        destroyParser();

        return model;
        } finally {
            record.close();
        }
    }

}
