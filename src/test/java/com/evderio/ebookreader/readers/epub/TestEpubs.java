package com.evderio.ebookreader.readers.epub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the small EPUB files the EPUB tests open: EPUB 2 with an NCX, EPUB 3 with an XHTML nav,
 * and a pre-paginated EPUB 3.
 */
public final class TestEpubs {
    static final String TITLE = "The Lighthouse";
    static final String AUTHOR = "Ada Keeper";
    /** The word only the second chapter holds. */
    static final String RARE_WORD = "albatross";

    private TestEpubs() {
    }

    static String chapter(int number, int paragraphs) {
        StringBuilder body = new StringBuilder();
        body.append("<h1 id=\"c").append(number).append("\">Chapter ").append(number).append("</h1>");
        for (int i = 0; i < paragraphs; i++) {
            body.append("<p id=\"p").append(number).append('_').append(i).append("\">Paragraph ").append(i)
                    .append(" of chapter ").append(number).append(number == 2 && i == 1 ? " names the " + RARE_WORD : "")
                    .append(". The keeper climbed the stairs and lit the lamp as the sea rose below the rocks.</p>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Chapter "
                + number + "</title></head><body>" + body + "</body></html>";
    }

    private static String opf(String version, String metadata, String manifest, String spine) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"" + version
                + "\" unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:identifier id=\"uid\">urn:test:" + version + "</dc:identifier><dc:title>" + TITLE + "</dc:title>"
                + "<dc:creator>" + AUTHOR + "</dc:creator><dc:language>en</dc:language>" + metadata + "</metadata>"
                + "<manifest>" + manifest + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ch2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + spine + "<itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>";
    }

    /** EPUB 2 with toc.ncx and a PNG cover; rightsDate (yyyy-MM-dd) adds META-INF/rights.xml. */
    public static File epub2(File dir, String rightsDate) throws IOException {
        String ncx = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                + "<head/><docTitle><text>" + TITLE + "</text></docTitle><navMap>"
                + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"ch2.xhtml#p2_3\"/></navPoint>"
                + "</navMap></ncx>";
        String opf = opf("2.0", "<meta name=\"cover\" content=\"cover-img\"/>",
                "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                        + "<item id=\"cover-img\" href=\"images/cover.png\" media-type=\"image/png\"/>",
                "<spine toc=\"ncx\">");
        return zip(new File(dir, "book2.epub"), "OEBPS/content.opf", opf, "OEBPS/toc.ncx", ncx,
                "OEBPS/ch1.xhtml", chapter(1, 12), "OEBPS/ch2.xhtml", chapter(2, 12),
                "OEBPS/images/cover.png", PNG,
                "META-INF/rights.xml", rightsDate == null ? null
                        : "<?xml version=\"1.0\"?><rights><expirationDate>" + rightsDate + "</expirationDate></rights>");
    }

    /** EPUB 3 with an XHTML nav (toc.xhtml); prePaginated adds rendition:layout pre-paginated. */
    public static File epub3(File dir, boolean prePaginated) throws IOException {
        String nav = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head><body>"
                + "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">First</a></li>"
                + "<li><a href=\"ch2.xhtml#c2\">Second</a><ol><li><a href=\"ch2.xhtml#p2_5\">Inner</a></li></ol></li></ol></nav>"
                + "</body></html>";
        String opf = opf("3.0", prePaginated ? "<meta property=\"rendition:layout\">pre-paginated</meta>" : "",
                "<item id=\"nav\" href=\"toc.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>",
                "<spine>");
        return zip(new File(dir, prePaginated ? "fixed.epub" : "book3.epub"), "OPS/package.opf", opf,
                "OPS/toc.xhtml", nav, "OPS/ch1.xhtml", chapter(1, prePaginated ? 1 : 12),
                "OPS/ch2.xhtml", chapter(2, prePaginated ? 2 : 12));
    }

    /** The first entry is the package document that container.xml names. */
    private static File zip(File file, Object... entries) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry first = new ZipEntry("mimetype");
            first.setMethod(ZipEntry.STORED);
            first.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            first.setCrc(crc.getValue());
            zip.putNextEntry(first);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\""
                    + entries[0] + "\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            for (int i = 0; i < entries.length; i += 2) {
                if (entries[i + 1] != null) {
                    put(zip, (String) entries[i], entries[i + 1]);
                }
            }
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, Object content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
    }

    /** A 1x1 PNG. */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
}
