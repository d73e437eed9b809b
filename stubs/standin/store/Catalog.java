// Stand-in for the store server (part of StoreServer): the store's catalogue, read from the folder
// of book files the server is started with. Each *.epub or *.pdf file is one book; a leading
// number in its name ("1234-title.epub") is its store id, otherwise ids are given from 1001 on in
// name order. Title, author, publisher, date and cover come from the EPUB package document, or
// from the file name, and a picture beside the file ("title.jpg"/"title.png") serves as cover.
package standin.store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Catalog {

    static final class Book {
        long id;
        String title;
        String author;
        String publisher = "";
        String subject = "General";
        String format;
        Date published;
        File file;
        String coverEntry;
        File coverFile;
    }

    private static final Pattern LEADING_ID = Pattern.compile("^(\\d+)[-_ .]");

    private final Map<Long, Book> books = new LinkedHashMap<>();

    Catalog(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        long nextId = 1001;
        List<Book> unnumbered = new ArrayList<>();
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (!file.isFile() || !(name.endsWith(".epub") || name.endsWith(".pdf"))) {
                continue;
            }
            Book book = read(file);
            Matcher m = LEADING_ID.matcher(file.getName());
            if (m.find()) {
                book.id = Long.parseLong(m.group(1));
                books.put(book.id, book);
            } else {
                unnumbered.add(book);
            }
        }
        for (Book book : unnumbered) {
            while (books.containsKey(nextId)) {
                nextId++;
            }
            book.id = nextId;
            books.put(nextId, book);
        }
    }

    List<Book> all() {
        return new ArrayList<>(books.values());
    }

    Book find(long id) {
        return books.get(id);
    }

    List<Book> search(String term, int limit) {
        List<Book> result = new ArrayList<>();
        String t = term == null ? "" : term.toLowerCase(Locale.ROOT).trim();
        for (Book book : books.values()) {
            if (result.size() >= limit) {
                break;
            }
            if (book.title.toLowerCase(Locale.ROOT).contains(t) || book.author.toLowerCase(Locale.ROOT).contains(t)) {
                result.add(book);
            }
        }
        return result;
    }

    byte[] cover(Book book) throws IOException {
        if (book.coverFile != null) {
            return Files.readAllBytes(book.coverFile.toPath());
        }
        if (book.coverEntry != null) {
            try (ZipFile zip = new ZipFile(book.file)) {
                ZipEntry entry = zip.getEntry(book.coverEntry);
                if (entry != null) {
                    return readAll(zip.getInputStream(entry));
                }
            }
        }
        return null;
    }

    private static Book read(File file) {
        Book book = new Book();
        book.file = file;
        String base = file.getName().replaceFirst("\\.[^.]+$", "");
        book.title = base.replaceFirst("^\\d+[-_ .]", "").replace('_', ' ').replace('-', ' ').trim();
        book.author = "Unknown author";
        book.format = file.getName().toLowerCase(Locale.ROOT).endsWith(".pdf") ? "pdf" : "epub";
        book.published = new Date(file.lastModified());
        for (String ext : new String[]{".jpg", ".jpeg", ".png"}) {
            File cover = new File(file.getParentFile(), base + ext);
            if (cover.isFile()) {
                book.coverFile = cover;
                break;
            }
        }
        if ("epub".equals(book.format)) {
            try {
                readEpub(book);
            } catch (Exception e) {
                System.err.println("store stand-in: cannot read " + file + ": " + e);
            }
        }
        return book;
    }

    private static void readEpub(Book book) throws Exception {
        try (ZipFile zip = new ZipFile(book.file)) {
            Document container = xml(zip, "META-INF/container.xml");
            Element rootfile = (Element) container.getElementsByTagNameNS("*", "rootfile").item(0);
            String opfPath = rootfile.getAttribute("full-path");
            String opfDir = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            Document opf = xml(zip, opfPath);

            String title = text(opf, "title");
            if (title != null) book.title = title;
            String creator = text(opf, "creator");
            if (creator != null) book.author = creator;
            String publisher = text(opf, "publisher");
            if (publisher != null) book.publisher = publisher;
            String subject = text(opf, "subject");
            if (subject != null) book.subject = subject;
            String date = text(opf, "date");
            if (date != null && date.length() >= 4) {
                String d = date.length() >= 10 ? date.substring(0, 10) : date.substring(0, 4) + "-01-01";
                try {
                    book.published = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(d);
                } catch (Exception ignored) {
                    // the file date stays
                }
            }

            String coverId = null;
            NodeList metas = opf.getElementsByTagNameNS("*", "meta");
            for (int i = 0; i < metas.getLength(); i++) {
                Element meta = (Element) metas.item(i);
                if ("cover".equals(meta.getAttribute("name"))) {
                    coverId = meta.getAttribute("content");
                }
            }
            NodeList items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < items.getLength() && book.coverFile == null; i++) {
                Element item = (Element) items.item(i);
                boolean isCover = item.getAttribute("id").equals(coverId)
                        || item.getAttribute("properties").contains("cover-image");
                if (isCover && item.getAttribute("media-type").startsWith("image/")) {
                    book.coverEntry = opfDir + item.getAttribute("href");
                }
            }
        }
    }

    private static String text(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) {
            return null;
        }
        String s = nodes.item(0).getTextContent().trim();
        return s.isEmpty() ? null : s;
    }

    private static Document xml(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            throw new IOException("missing " + name);
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = zip.getInputStream(entry)) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }
}
