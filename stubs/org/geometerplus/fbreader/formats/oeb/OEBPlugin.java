/*
 * Stand-in for FBReader's org.geometerplus.fbreader.formats.oeb.OEBPlugin, its EPUB reader. Only
 * what the code calls: the cover of an EPUB, found through its package document (OPF), and the
 * title that Book takes from there.
 */
package org.geometerplus.fbreader.formats.oeb;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.image.ZLImage;
import org.geometerplus.zlibrary.core.image.ZLLoadableImage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

public class OEBPlugin {
    private static final OEBPlugin ourInstance = new OEBPlugin();

    private OEBPlugin() {
    }

    public static OEBPlugin getInstance() {
        return ourInstance;
    }

    /**
     * The manifest item named by the cover meta, or the one with the cover-image property; null
     * when the book names no cover or cannot be read.
     */
    public ZLImage readCover(ZLFile file) {
        String[] opf = new String[1];
        Document document = readPackage(file, opf);
        if (document == null) {
            return null;
        }
        String coverId = null;
        NodeList metas = document.getElementsByTagNameNS("*", "meta");
        for (int i = 0; i < metas.getLength(); i++) {
            Element meta = (Element) metas.item(i);
            if ("cover".equals(meta.getAttribute("name"))) {
                coverId = meta.getAttribute("content");
            }
        }
        NodeList items = document.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            if (item.getAttribute("id").equals(coverId)
                    || item.getAttribute("properties").contains("cover-image")) {
                String folder = opf[0].contains("/") ? opf[0].substring(0, opf[0].lastIndexOf('/') + 1) : "";
                return new ZLLoadableImage(file.getPath(), folder + item.getAttribute("href"));
            }
        }
        return null;
    }

    /**
     * The first dc:title of the book; null when it has none or cannot be read.
     */
    public String readTitle(ZLFile file) {
        Document document = readPackage(file, new String[1]);
        NodeList titles = document == null ? null : document.getElementsByTagNameNS("*", "title");
        return titles == null || titles.getLength() == 0 ? null : titles.item(0).getTextContent().trim();
    }

    /**
     * Parses the package document that META-INF/container.xml points at; its path goes to
     * opfPath[0].
     */
    private static Document readPackage(ZLFile file, String[] opfPath) {
        try (ZipFile zip = new ZipFile(file.getPath())) {
            Document container = parse(zip, zip.getEntry("META-INF/container.xml"));
            NodeList rootFiles = container.getElementsByTagNameNS("*", "rootfile");
            if (rootFiles.getLength() == 0) {
                return null;
            }
            opfPath[0] = ((Element) rootFiles.item(0)).getAttribute("full-path");
            return parse(zip, zip.getEntry(opfPath[0]));
        } catch (Exception e) {
            return null;
        }
    }

    private static Document parse(ZipFile zip, ZipEntry entry) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = zip.getInputStream(entry)) {
            return factory.newDocumentBuilder().parse(in);
        }
    }
}
