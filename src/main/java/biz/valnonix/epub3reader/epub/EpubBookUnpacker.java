/*
 * Unpacks an EPUB archive into a target folder and builds an EpubBook model from it. unpackInCache
 * reads container.xml, parses each OPF root file into packages, cover paths and a layout flag,
 * then extracts the archive entries that resolve inside the folder through ZipFile.save. After
 * extraction, fillEpubBookHtmlPageInfos builds the spine page list and parseContentFile reads the
 * first .ncx found on disk into a table of contents. When there is no .ncx, or it yields no
 * entries, the table of contents is built from the spine pages instead. A single XmlPullParser is
 * reused for every parse, and packages are taken from a HashMap, so "first package" means first in
 * map iteration order.
 */
package biz.valnonix.epub3reader.epub;

import android.content.Context;
import android.net.Uri;

import biz.valnonix.epub3reader.Constants;
import biz.valnonix.epub3reader.epub.dom.comappleibooksdisplayoptions.IbooksXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.container.ContainerXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.container.RootFile;
import biz.valnonix.epub3reader.epub.dom.ncx.ContentItem;
import biz.valnonix.epub3reader.epub.dom.ncx.NcxXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.dom.opf.EpubPackage;
import biz.valnonix.epub3reader.epub.dom.opf.Itemref;
import biz.valnonix.epub3reader.epub.dom.opf.ManifestItem;
import biz.valnonix.epub3reader.epub.dom.opf.Meta;
import biz.valnonix.epub3reader.epub.dom.opf.OpfXmlPullParserEventListener;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.epub.model.EpubBookHtmlPageInfo;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.epub3reader.utils.XmlUtils;
import biz.valnonix.epub3reader.utils.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EpubBookUnpacker {
    private final static String TABLE_OF_CONTENT_EXTENSION = ".ncx";
    /**
     * Static flag that decides whether HTML file names are collected for the list handed to
     * ZipFile.save; it starts true and no shown code changes it.
     */
    private static boolean TEXT_STATE = true;


    /**
     * Returns null when file is null or not a regular file. FileNotFoundException, XML errors and
     * most IOExceptions are rethrown as IllegalStateException. An IOException whose message
     * contains "No space left on device" is rethrown unchanged so callers can tell a full disk
     * from a broken book.
     */
    public static EpubBook unpackInCache(Context context, File file, Decrypter decrypter, File targetFolder)
            throws IllegalStateException, IOException {
        ELog.c("epub", "Unpacking file [path: %s]", file != null ? file.getAbsolutePath() : null);
        EpubBook book = new EpubBook();
        XmlPullParserFactory factory;
        XmlPullParser xpp;

        // Set when any package has a rendition:layout meta; if none does, the iBooks display
        // options file decides isFormatted after extraction.
        boolean isPresentAttrNameRenditionLayout = false;

        Scripts.init(context);

        ZipInputStream zipInputStream = null;
        try {
            if (file != null && file.isFile()) {
                book.bookPath = file.getAbsolutePath();
                book.temporaryBookFolder = targetFolder;
                if (!book.temporaryBookFolder.exists()) {
                    book.temporaryBookFolder.mkdirs();
                } else {
                    // clearDirectory removes the folder itself along with its contents, not just
                    // its children.
                    clearDirectory(book.temporaryBookFolder);
                }

                // container.xml is read straight from the archive by name, before anything is
                // extracted.
                String containerSources = ZipFile.getFileSourcesByName(file, "container.xml");

                // This stream is used only by the extraction loop further down and is closed in
                // the finally block.
                zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(file), Constants.BUFFER_SIZE));

                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                xpp = factory.newPullParser();

                ContainerXmlPullParserEventListener containerXmlPullParserEventListener = new ContainerXmlPullParserEventListener();
                XmlUtils.parseXmlString(xpp, containerSources, decrypter, containerXmlPullParserEventListener);
                book.container = containerXmlPullParserEventListener.getContainer();

                book.packages = new HashMap<>();
                List<RootFile> rootFiles = book.container.rootFilesElement.rootFiles;
                // One listener serves every root file; getPackage is read right after each parse.
                OpfXmlPullParserEventListener opfContentHandler = new OpfXmlPullParserEventListener();
                List<String> stopListOfEncryptingFiles = new ArrayList<>();

                for (RootFile rootFile : rootFiles) {
                    ELog.c("epub", "Parsing root file [path: %s, media-type: %s]", rootFile.fullPath, rootFile.mediaType);
                    // Used only for its parent path, e.g. root file "OEBPS/content.opf" gives the
                    // package folder "<target>/OEBPS".
                    File epubFileFromInternalSourcesFile = new File(book.temporaryBookFolder, rootFile.fullPath);
                    String fileContent = ZipFile.getFileSourcesByName(file, rootFile.fullPath);
                    XmlUtils.parseXmlString(xpp, fileContent, decrypter, opfContentHandler);
                    EpubPackage epubPackage = opfContentHandler.getPackage();
                    if (epubPackage != null) {
                        epubPackage.fullPath = epubFileFromInternalSourcesFile.getParentFile().getAbsolutePath();
                        book.packages.put(rootFile.fullPath, epubPackage);
                        Collection<ManifestItem> items = epubPackage.manifest.items.values();
                        String coverId = epubPackage.metadata.coverTag;
                        for (ManifestItem item : items) {
                            // Only the last path segment is kept, e.g. href "Text/ch1.xhtml" adds
                            // "ch1.xhtml", so entries match by file name alone.
                            if (item.href.endsWith(".html") || item.href.endsWith(".htm") || item.href.endsWith(".xhtml")) {
                                if (TEXT_STATE) {
                                    Uri uri = Uri.parse(item.href);
                                    List<String> frags = uri.getPathSegments();
                                    stopListOfEncryptingFiles.add(frags.get(frags.size() - 1));
                                }
                            }
                            // With a cover id in the metadata, only the item with that id becomes
                            // the cover. Without one, any image item whose id or properties equals
                            // one of the three cover constants qualifies. The loop never breaks,
                            // so a later match overwrites an earlier one.
                            if (coverId != null) {
                                if (item.id.equals(coverId)) {
                                    epubPackage.metadata.cover = item.href;
                                }
                            } else {

                                if (((item.id != null && (item.id.equals(ManifestItem.XML_PROPERTIES_VALUE_COVER_IMAGE)
                                        || item.id.equals(ManifestItem.XML_PROPERTIES_VALUE_COVER_IMAGE_2)
                                        || item.id.equals(ManifestItem.XML_PROPERTIES_VALUE_COVER))
                                ) || (item.properties != null && (item.properties.equals(ManifestItem.XML_PROPERTIES_VALUE_COVER_IMAGE)
                                        || item.properties.equals(ManifestItem.XML_PROPERTIES_VALUE_COVER_IMAGE_2)
                                        || item.properties.equals(ManifestItem.XML_PROPERTIES_VALUE_COVER))))
                                        && OpfXmlPullParserEventListener.isImageFile(item.href)) {
                                    epubPackage.metadata.cover = item.href;
                                }
                            }
                        }

                        if (epubPackage.metadata != null) {
                            if (epubPackage.metadata.cover != null) {
                                // Makes the cover path absolute under the package folder, e.g.
                                // "images/c.jpg" becomes "<target>/OEBPS/images/c.jpg".
                                epubPackage.metadata.cover = epubPackage.fullPath + "/" + epubPackage.metadata.cover;
                            }
                            // Any rendition:layout meta counts as present. Only the pre-paginated
                            // value sets isFormatted and ends the scan for this package; the flag
                            // is never reset by a later package.
                            for (Meta m : epubPackage.metadata.metas) {
                                if (Meta.XML_ATR_PROPERTY_VALUE_RENDITION_LAYOUT.equals(m.property)) {
                                    isPresentAttrNameRenditionLayout = true;
                                    if (Meta.XML_NODE_TEXT_PRE_PAGINATED.equals(m.text)) {
                                        book.isFormatted = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                ZipEntry zipEntry;
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    ELog.c("epub", "parsing %s", zipEntry.getName());
                    // Entries whose canonical path falls outside the book folder, such as "../x",
                    // are skipped rather than written.
                    if (!isInsideFolder(book.temporaryBookFolder, zipEntry.getName())) {
                        ELog.c("epub", "skipping entry outside book folder %s", zipEntry.getName());
                        continue;
                    }
                    ZipFile.save(book.temporaryBookFolder, zipInputStream, zipEntry, decrypter, stopListOfEncryptingFiles);
                }

                // The page list must exist before the table of contents, whose fallback is built
                // from it. The .ncx search scans the extracted folder, so both steps must follow
                // extraction.
                fillEpubBookHtmlPageInfos(book);
                parseContentFile(decrypter, book, xpp);

                // Without a rendition:layout meta, fall back to the iBooks display options file
                if (!isPresentAttrNameRenditionLayout) {
                    // Looks in the extracted folder, so this must follow extraction; a found file
                    // replaces isFormatted with its fixed-layout result.
                    File path = new File(book.temporaryBookFolder.getPath() +
                            "/META-INF/com.apple.ibooks.display-options.xml");
                    if (path.exists()) {
                        IbooksXmlPullParserEventListener xmlPullParserEventListener = new IbooksXmlPullParserEventListener();
                        XmlUtils.parseXmlFile(xpp, path, decrypter, xmlPullParserEventListener);
                        book.isFormatted = xmlPullParserEventListener.isFixedLayout();
                        ELog.v(
                                258963, "is file exist %b  fl : %b ",
                                path.exists(),
                                xmlPullParserEventListener.isFixedLayout()
                        );
                    }
                }
                return book;
            } else {

                return null;
            }
        } catch (FileNotFoundException e) {
            throw new IllegalStateException("Book file is corrupted.", e);
        } catch (IOException e) {
            // getMessage can be null, hence the check before contains.
            if (e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                throw e;
            } else {
                throw new IllegalStateException("Book file is corrupted.", e);
            }
        } catch (XmlPullParserException e) {
            throw new IllegalStateException("Book file is corrupted.", e);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads the first .ncx path returned by findAllContentFiles, passing it through the decrypter
     * when one is given, and parses it into book.content. updateContentFromHtmlList then runs
     * whether or not an .ncx was found.
     */
    private static void parseContentFile(Decrypter decrypter, EpubBook book, XmlPullParser xpp)
            throws FileNotFoundException, IOException {
        NcxXmlPullParserEventListener ncxXmlPullParserEventListener =
                new NcxXmlPullParserEventListener();

        List<String> contentFiles = findAllContentFiles(book.temporaryBookFolder.getAbsolutePath());

        if (contentFiles.size() > 0) {
            File contentFile = new File(contentFiles.get(0));

            InputStream streamIn = new FileInputStream(contentFile.getPath());
            InputStream stream = null;
            String fileContent;
            try {
                if (decrypter != null) {
                    stream = decrypter.decrypt(streamIn);
                } else {
                    stream = streamIn;
                }

                byte[] buff = new byte[Constants.BUFFER_SIZE];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                for (int n; (n = stream.read(buff)) != -1; ) {
                    baos.write(buff, 0, n);
                }
                // Bytes are decoded with the platform default charset.
                fileContent = new String(baos.toByteArray());
            } finally {
                try {
                    // Without a decrypter both variables refer to the same stream, so it is closed
                    // twice.
                    streamIn.close();
                    if (stream != null) stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            XmlUtils.parseXmlString(xpp, fileContent, decrypter, ncxXmlPullParserEventListener);

            book.content = ncxXmlPullParserEventListener.getContent();
        }

        updateContentFromHtmlList(book);
    }

    /**
     * Recursively collects files whose absolute path contains ".ncx" anywhere, folder names
     * included, in listFiles order. A missing or unreadable folder makes listFiles return null,
     * which yields an empty list.
     */
    public static List<String> findAllContentFiles(String targetLocation) {
        List<String> result = new ArrayList<>();
        File f = new File(targetLocation);
        File[] files = f.listFiles();
        if (files != null) {
            for (File child : files) {
                if (child.isDirectory()) {
                    result.addAll(findAllContentFiles(child.getAbsolutePath()));
                } else {
                    if (child.getAbsolutePath().contains(TABLE_OF_CONTENT_EXTENSION)) {
                        result.add(child.getAbsolutePath());
                    }
                }
            }
        }
        return result;
    }

    private static void updateContentFromHtmlList(EpubBook book) {
        ArrayList<EpubPackage> opfList = new ArrayList<>(book.packages.values());
        if (opfList.size() > 0) {
            String rootFolder = opfList.get(0).fullPath;

            if (book.content != null && book.content.size() != 0) {
                for (ContentItem content : book.content) {
                    Uri artificialUri = Uri.fromFile(new File(rootFolder, content.getContent()));
                    String url = artificialUri.toString();
                    url = url.replace("%23", "#");
                    content.setContent(url);
                }
            } else {
                // No table of contents: build one from the spine pages
                List<ContentItem> content = new ArrayList<>();
                for (int i = 0; i < book.epubBookHtmlPageInfos.size(); ++i) {
                    EpubBookHtmlPageInfo pageInfo = book.epubBookHtmlPageInfos.get(i);
                    ContentItem ctItem = new ContentItem();
                    ctItem.setDepthLevel(0);
                    ctItem.setContent(pageInfo.url);
                    // Only ".html" is stripped: "c1.html" becomes "c1", while "c1.xhtml" stays
                    // unchanged because it has no ".html" substring.
                    String pageName = Uri.parse(pageInfo.url).getLastPathSegment().replace(".html", "");
                    ctItem.setText(pageName);
                    content.add(ctItem);
                }
                book.content = content;
            }
        }
    }

    /**
     * Builds one page entry per spine itemref, in spine order, from the first package. Every idref
     * must exist in the manifest, since its href is read without a check. Throws
     * IllegalStateException when the book has no packages.
     */
    private static void fillEpubBookHtmlPageInfos(EpubBook epubBook) {
        List<EpubPackage> epubPackages = new ArrayList<>(epubBook.packages.values());
        if (epubPackages.size() > 0) {
            EpubPackage epubPackage = epubPackages.get(0);

            List<Itemref> itemrefList = epubPackage.spine.itemrefs;
            epubBook.epubBookHtmlPageInfos = new ArrayList<>(itemrefList.size());

            for (Itemref itemref : itemrefList) {
                EpubBookHtmlPageInfo epubBookHtmlPageInfo = new EpubBookHtmlPageInfo();
                epubBookHtmlPageInfo.url = Uri.fromFile(new File(new File(epubPackage.fullPath),
                        epubPackage.manifest.items.get(itemref.idref).href)).toString();
                try {
                    // Undoes Uri.fromFile encoding, e.g.
                    // "My%20%20Ch.xhtml" gives "My  Ch.xhtml". URLDecoder also turns "+" into a
                    // space.
                    epubBookHtmlPageInfo.url = URLDecoder.decode(epubBookHtmlPageInfo.url, "UTF-8");

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The index equals the list size before adding, giving 0, 1, 2... in spine order.
                epubBookHtmlPageInfo.htmlPageIndex = epubBook.epubBookHtmlPageInfos.size();
                epubBook.epubBookHtmlPageInfos.add(epubBookHtmlPageInfo);
            }

            List<ManifestItem> manifestItemsRefs = new ArrayList<>(epubPackage.manifest.items.values());
            // Items are scanned in manifest map order, so when several items match "nav" the last
            // one wins.
            for (ManifestItem manifestItem : manifestItemsRefs) {
                if (manifestItem.properties != null && manifestItem.properties.equalsIgnoreCase(ManifestItem.XML_PROPERTIES_VALUE_NAV)) {
                    epubBook.nav = manifestItem;
                }
            }
        } else {
            throw new IllegalStateException("Book doesn't have any packages or OPF files.");
        }
    }

    /**
     * Compares canonical paths, which resolve "..". The separator suffix stops a sibling such as
     * "/cache/book2" from matching the base "/cache/book".
     */
    private static boolean isInsideFolder(File folder, String name) throws IOException {
        String base = folder.getCanonicalPath();
        String target = new File(folder, name).getCanonicalPath();
        return target.equals(base) || target.startsWith(base + File.separator);
    }

    /**
     * Deletes recursively, including dir itself, and stops at the first failed delete. Returns
     * true when dir does not exist, and false for null, a non-directory or any failure.
     */
    public static boolean clearDirectory(File dir) {
        if (dir == null) {
            return false;
        }
        if (!dir.exists()) {
            return true;
        }
        if (dir.isDirectory()) {
            String[] children = dir.list();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File file = new File(dir, children[i]);
                    boolean success;
                    if (file.isDirectory()) {
                        success = clearDirectory(file);
                    } else {
                        success = file.delete();
                    }
                    if (!success) return false;
                }
            }
            return dir.delete();
        }
        return false;
    }
}
