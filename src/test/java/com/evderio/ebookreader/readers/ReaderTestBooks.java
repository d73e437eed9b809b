package com.evderio.ebookreader.readers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evderio.ebookreader.AppStart;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;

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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.time.Duration;

/**
 * Book files written for the reader tests, and the bookshelf's own way of opening them.
 */
public final class ReaderTestBooks {

    public static final int PAGES = 4;

    private ReaderTestBooks() {
    }

    /**
     * PAGES pages of text ("Page N" and a line naming the chapter), an outline "Chapter N" -> page
     * N-1, and on the first page a link to the last.
     */
    public static File writePdf(String name) throws Exception {
        return writePdf(name, null);
    }

    /**
     * The same book locked with a user password, when one is given.
     */
    public static File writePdf(String name, String password) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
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
            doc.getDocumentInformation().setTitle("Sample PDF");
            doc.getDocumentInformation().setAuthor("Test Author");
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
     * A shelf row for a file on the device, as an import writes it.
     */
    public static Book addBook(File file) {
        Book book = new Book();
        book.filePath = file.getAbsolutePath();
        book.title = book.originalTitle = "Sample PDF";
        book.author = book.authorSort = "Test Author";
        book.type = Book.Type.fromFileName(file.getName());
        book.fsProviderId = "android";
        book.encodedNode = file.getAbsolutePath();
        BooksContract.insert(RuntimeEnvironment.getApplication(), book);
        return book;
    }

    /**
     * The main screen opens the book as the bookshelf asks it to (launchReader); the reader starts
     * from the intent it sent for a result.
     */
    public static ActivityController<ReaderActivity> openFromShelf(ActivityController<MainActivity> main, long bookId) {
        main.get().launchReader(bookId);
        ShadowActivity.IntentForResult started = shadowOf(main.get()).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ReaderActivity.class, started.intent).setup();
    }

    /**
     * A PDF book written, put on the shelf and opened from there, its first page laid out and
     * come to rest (the reader scrolls it into place).
     */
    public static ActivityController<ReaderActivity> openPdf(String name) throws Exception {
        Book book = addBook(writePdf(name));
        ActivityController<ReaderActivity> reader = openFromShelf(AppStart.toMain(), book.id);
        PdfReaderView view = (PdfReaderView) reader.get().getReaderController().reader.getReadingView();
        AppStart.waitFor("the first page", () -> view.getDisplayedView() != null && view.getDisplayedView().getWidth() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return reader;
    }

}
