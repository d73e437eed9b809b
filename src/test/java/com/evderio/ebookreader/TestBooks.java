package com.evderio.ebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.db.models.DownloadModel;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import java8.util.stream.StreamSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Small book files written by the tests; a document provider that hands them out as the picker
 * would; and the program's own ways to put them on the shelf (the drawer's import) and open them
 * (a tap on the shelf).
 */
public final class TestBooks {
    public static final String DOCS = "test.documents";
    /** Pages of the PDF book. */
    public static final int PAGES = 4;
    /** The word only the second chapter of an EPUB book holds. */
    public static final String RARE_WORD = "albatross";

    private TestBooks() {
    }

    /** A chapter: heading c{number}, then paragraphs p{number}_{i}. */
    public static String chapter(int number, int paragraphs) {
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

    /**
     * An EPUB 2 book with a PNG cover, two chapters of 12 paragraphs and an NCX ("One", "Two" at
     * p2_3); with fixed, an EPUB 3 of the same chapters (1 and 2 paragraphs), pre-paginated, with
     * an XHTML nav ("First", "Second", its "Inner" at p2_5). expires (yyyy-MM-dd) adds the
     * rights.xml of a loan.
     */
    public static File epub(File file, String title, String author, String expires, boolean fixed) throws IOException {
        return epub(file, title, author, expires, fixed, "ch2.xhtml");
    }

    /** As epub, with the second chapter's file named chapter2 (written plainly in the manifest and contents). */
    public static File epub(File file, String title, String author, String expires, boolean fixed, String chapter2) throws IOException {
        String dir = fixed ? "OPS/" : "OEBPS/";
        String opf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\""
                + (fixed ? "3.0" : "2.0") + "\" unique-identifier=\"uid\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:identifier id=\"uid\">urn:test:" + title.hashCode() + "</dc:identifier><dc:title>" + title + "</dc:title>"
                + "<dc:creator>" + author + "</dc:creator><dc:language>en</dc:language>"
                + (fixed ? "<meta property=\"rendition:layout\">pre-paginated</meta>" : "<meta name=\"cover\" content=\"cover\"/>")
                + "</metadata><manifest>" + (fixed
                        ? "<item id=\"nav\" href=\"toc.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                        : "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                                + "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>")
                + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ch2\" href=\"" + chapter2 + "\" media-type=\"application/xhtml+xml\"/></manifest>"
                + (fixed ? "<spine>" : "<spine toc=\"ncx\">") + "<itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine></package>";
        String toc = fixed
                ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" "
                        + "xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head><body>"
                        + "<nav epub:type=\"toc\"><ol><li><a href=\"ch1.xhtml\">First</a></li><li><a href=\"" + chapter2 + "#c2\">Second</a>"
                        + "<ol><li><a href=\"" + chapter2 + "#p2_5\">Inner</a></li></ol></li></ol></nav></body></html>"
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
                        + "<head/><docTitle><text>" + title + "</text></docTitle><navMap>"
                        + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                        + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Two</text></navLabel><content src=\"" + chapter2 + "#p2_3\"/></navPoint>"
                        + "</navMap></ncx>";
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
                    + dir + "content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, dir + "content.opf", opf);
            put(zip, dir + (fixed ? "toc.xhtml" : "toc.ncx"), toc);
            put(zip, dir + "ch1.xhtml", chapter(1, fixed ? 1 : 12));
            put(zip, dir + chapter2, chapter(2, fixed ? 2 : 12));
            if (!fixed) {
                // a 1 x 1 PNG
                put(zip, dir + "cover.png", Base64.getDecoder().decode(
                        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
            }
            if (expires != null) {
                put(zip, "META-INF/rights.xml", "<?xml version=\"1.0\"?><rights><expirationDate>" + expires
                        + "</expirationDate></rights>");
            }
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, Object content) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A PDF book of PAGES pages of text ("Page N" and a line naming the chapter, "The lighthouse
     * keeper" on page 3), an outline "Chapter N" -> page N-1, and on the first page a link to the
     * last; locked with a user password when one is given.
     */
    public static File pdf(File file, String title, String author, String password) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDDocumentOutline outline = new PDDocumentOutline();
            for (int i = 0; i < PAGES; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 400));
                doc.addPage(page);
                try (PDPageContentStream text = new PDPageContentStream(doc, page)) {
                    text.beginText();
                    text.setFont(font, 14);
                    text.newLineAtOffset(80, 320);
                    text.showText("Page " + (i + 1));
                    text.newLineAtOffset(0, -30);
                    text.showText(i == 2 ? "The lighthouse keeper" : "Chapter " + (i + 1) + " text");
                    text.endText();
                }
                PDPageFitDestination target = new PDPageFitDestination();
                target.setPage(page);
                PDOutlineItem item = new PDOutlineItem();
                item.setTitle("Chapter " + (i + 1));
                item.setDestination(target);
                outline.addLast(item);
            }
            doc.getDocumentCatalog().setDocumentOutline(outline);
            PDPageFitDestination last = new PDPageFitDestination();
            last.setPage(doc.getPage(PAGES - 1));
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(last);
            PDAnnotationLink link = new PDAnnotationLink();
            link.setRectangle(new PDRectangle(40, 300, 120, 20));
            link.setAction(goTo);
            doc.getPage(0).getAnnotations().add(link);
            doc.getDocumentInformation().setTitle(title);
            doc.getDocumentInformation().setAuthor(author);
            if (password != null) {
                StandardProtectionPolicy policy = new StandardProtectionPolicy(password, password, new AccessPermission());
                policy.setEncryptionKeyLength(128);
                doc.protect(policy);
            }
            doc.save(file);
        }
        return file;
    }

    /**
     * Imports the files through the drawer's import item and the document picker, and waits until each
     * import has finished or failed.
     */
    public static void pick(Activity activity, File... files) {
        int before = DownloadsContract.getByProvider(activity, "android").size();
        activity.findViewById(R.id.import_ebooks).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).getNextStartedActivity();
        ClipData clip = null;
        for (File file : files) {
            if (clip == null) {
                clip = ClipData.newRawUri("", document(file));
            } else {
                clip.addItem(new ClipData.Item(document(file)));
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        AppStart.waitFor("the picked books imported", () -> {
            List<DownloadModel> imports = DownloadsContract.getByProvider(activity, "android");
            return imports.size() == before + files.length && StreamSupport.stream(imports).noneMatch(DownloadModel::isActive);
        });
    }

    /** The shelf's book with the title. */
    public static Book book(String title) {
        for (Book book : BooksContract.getAllBooks(RuntimeEnvironment.getApplication())) {
            if (title.equals(book.title)) {
                return book;
            }
        }
        throw new AssertionError("no book " + title);
    }

    /** The texts the bookshelf shows (none while another section is shown). */
    public static List<String> shelf(Activity main) {
        View shelf = main.findViewById(R.id.book_recycler);
        return shelf == null ? List.of() : AppStart.texts(shelf);
    }

    /** Taps the book on the shelf; the reader starts from the intent MainActivity sent for a result. */
    public static ActivityController<ReaderActivity> open(ActivityController<MainActivity> main, String title) {
        AppStart.waitFor(title + " on the shelf", () -> shelf(main.get()).contains(title));
        AppStart.click(main.get().findViewById(R.id.book_recycler), title);
        return AppStart.start(shadowOf(main.get()).getNextStartedActivityForResult().intent);
    }

    /** The main screen, with the PDF book "Sample PDF" imported (locked with the password, if one is given). */
    public static ActivityController<MainActivity> withPdf(String password) throws IOException {
        ActivityController<MainActivity> main = AppStart.toMain();
        pick(main.get(), pdf(new File(main.get().getCacheDir(), "sample.pdf"), "Sample PDF", "Test Author", password));
        return main;
    }

    /** The PDF book opened from the shelf (withPdf), its first page laid out and come to rest (the reader scrolls it into place). */
    public static ActivityController<ReaderActivity> openPdf() throws IOException {
        ActivityController<ReaderActivity> reader = open(withPdf(null), "Sample PDF");
        PdfReaderView view = (PdfReaderView) reader.get().getReaderController().reader.getReadingView();
        AppStart.waitFor("the first page", () -> view.getDisplayedView() != null && view.getDisplayedView().getWidth() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return reader;
    }

    /** A content URI for the file, from a document provider, as the document picker hands it over. */
    public static Uri document(File file) {
        documents();
        return DocumentsContract.buildDocumentUri(DOCS, file.getAbsolutePath());
    }

    /** A tree URI for the folder, as the folder picker (ACTION_OPEN_DOCUMENT_TREE) hands it over. */
    public static Uri tree(File folder) {
        documents();
        return DocumentsContract.buildTreeDocumentUri(DOCS, folder.getAbsolutePath());
    }

    private static void documents() {
        Robolectric.setupContentProvider(Documents.class, DOCS);
    }

    /**
     * The files of this machine as documents (the id of a document is its absolute path): rows with
     * name and size, a folder's children, file contents, and DocumentsContract's create and delete calls.
     */
    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns asked for, in their order, as a provider answers.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {Document.COLUMN_DOCUMENT_ID,
                    Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE});
            File file = new File(DocumentsContract.getDocumentId(uri));
            File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[] {file};
            for (File f : files) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_MIME_TYPE, type(f.getName()));
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return type(uri.getPath());
        }

        private static String type(String name) {
            return name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".epub") ? "application/epub+zip" : "application/octet-stream";
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            File file = new File(DocumentsContract.getDocumentId(uri));
            if ("android:createDocument".equals(method)) {
                File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                try {
                    created.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                Bundle out = new Bundle();
                out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, created.getAbsolutePath()));
                return out;
            }
            if ("android:deleteDocument".equals(method)) {
                file.delete();
            }
            return new Bundle();
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
