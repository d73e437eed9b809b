package com.evderio.ebookreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.db.models.DownloadModel;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import java8.util.stream.StreamSupport;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Small book files written by the tests, and a document provider that hands them out as a picker would. */
public final class TestBooks {
    public static final String DOCS = "test.documents";

    private TestBooks() {
    }

    /** An EPUB 2 package with title, author and a PNG cover. */
    public static File epub(File file, String title, String author) throws IOException {
        return epub(file, title, author, null);
    }

    /** The same, with a rights.xml that lets the book expire on the given day (yyyy-MM-dd), as a loan does. */
    public static File epub(File file, String title, String author, String expires) throws IOException {
        String opf = "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">" + title.hashCode() + "</dc:identifier>"
                + "<dc:title>" + title + "</dc:title><dc:creator>" + author + "</dc:creator><dc:language>en</dc:language>"
                + "<meta name=\"cover\" content=\"cover\"/></metadata><manifest>"
                + "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>"
                + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
                + "<spine toc=\"ncx\"><itemref idref=\"c1\"/></spine></package>";
        String ncx = "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/>"
                + "<docTitle><text>" + title + "</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\">"
                + "<navLabel><text>One</text></navLabel><content src=\"c1.xhtml\"/></navPoint></navMap></ncx>";
        String xhtml = "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head>"
                + "<body><p>" + title + "</p></body></html>";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            byte[] mimetype = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
                    .getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/content.opf", opf.getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/toc.ncx", ncx.getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/c1.xhtml", xhtml.getBytes(StandardCharsets.UTF_8));
            put(zip, "OEBPS/cover.png", png());
            if (expires != null) {
                put(zip, "META-INF/rights.xml", ("<?xml version=\"1.0\"?><rights><expirationDate>" + expires
                        + "</expirationDate></rights>").getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    /** A one-page PDF with a title and author in its document information. */
    public static File pdf(File file, String title, String author) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.getDocumentInformation().setTitle(title);
            doc.getDocumentInformation().setAuthor(author);
            doc.save(file);
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
    }

    private static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Imports the files through the drawer's import item and the document picker, and waits until each
     * import has finished or failed; returns the picker's intent.
     */
    public static Intent pick(Activity activity, File... files) {
        int before = DownloadsContract.getByProvider(activity, "android").size();
        activity.findViewById(R.id.import_ebooks).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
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
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        AppStart.waitFor("the picked books imported", () -> {
            List<DownloadModel> imports = DownloadsContract.getByProvider(activity, "android");
            return imports.size() == before + files.length && StreamSupport.stream(imports).noneMatch(DownloadModel::isActive);
        });
        return picker.intent;
    }

    public static int books(Context context) {
        try (Cursor c = context.getContentResolver().query(BooksContract.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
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
            MatrixCursor cursor = new MatrixCursor(new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                    Document.COLUMN_SIZE, Document.COLUMN_MIME_TYPE});
            File file = new File(DocumentsContract.getDocumentId(uri));
            File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[] {file};
            for (File f : files) {
                cursor.addRow(new Object[] {f.getAbsolutePath(), f.getName(), f.length(), type(f.getName())});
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
