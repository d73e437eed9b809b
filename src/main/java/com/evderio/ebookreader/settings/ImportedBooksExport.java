package com.evderio.ebookreader.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.logging.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.ReplaySubject;

/**
 * Copies every locally imported book into a user-chosen folder via the Storage
 * Access Framework. The folder is scanned on every run, so re-running copies
 * only new books. The operation runs on a single background thread as a
 * process-scoped singleton; the UI only reattaches to its progress stream.
 */
public class ImportedBooksExport {
    // Generated file names (32-digit hex digests or numeric ids); a file
    // matching neither keeps its own name in the export.
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile("[0-9a-f]{32}|\\d+\\.(epub|pdf)", Pattern.CASE_INSENSITIVE);

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final AtomicReference<Operation> currentOperation = new AtomicReference<>();

    public static final class Result {
        public int copied;
        public int alreadyPresent;
        public final List<String> missing = new ArrayList<>(); // source file not readable
        public final List<String> failed = new ArrayList<>();  // copy into the folder failed
        public final int total;

        Result(int total) {
            this.total = total;
        }
    }

    public static final class Progress {
        public final int done;   // 0..total
        public final int total;
        public final Result result; // final summary, set once on completion

        Progress(int done, int total, Result result) {
            this.done = done;
            this.total = total;
            this.result = result;
        }
    }

    private static final class Operation {
        // Progress events for current and late subscribers.
        final ReplaySubject<Progress> progress = ReplaySubject.createWithSize(1);

        // Set before the final emission, so a stream that has terminated
        // always implies done == true.
        volatile boolean done;
    }

    private ImportedBooksExport() {}

    /** The in-flight (or most recent) operation, if any. */
    public static Optional<Observable<Progress>> getCurrentProgress() {
        Operation op = currentOperation.get();
        // A finished operation is still returned until clearFinishedOperation removes it.
        return op == null ? Optional.empty() : Optional.of(progressStream(op));
    }

    /**
     * Starts the export into the folder behind treeUri, or reattaches to the
     * one already running. A new export starts only after the previous run
     * finished; an overlapping request gets the running operation instead of
     * its own.
     */
    public static Observable<Progress> startExport(Context context, Uri treeUri) {
        Context app = context.getApplicationContext();
        // One Operation is built before the loop, so a retry after a lost race reuses it, and only
        // the winner's operation is ever scheduled.
        Operation op = new Operation();
        while (true) {
            Operation running = currentOperation.get();
            if (running == null || running.done) {
                // Comparing against the value just read means two callers that both see a finished
                // run cannot both start; exactly one swap succeeds.
                if (currentOperation.compareAndSet(running, op)) {
                    // The executor has one thread, so exports queued from here never run at the
                    // same time.
                    EXECUTOR.execute(() -> runExport(app, treeUri, op));
                    return progressStream(op);
                }
                // Lost the start race — re-check who won.
                continue;
            }
            return progressStream(running); // an export is still in flight
        }
    }

    /** Drops a finished operation so a later visit starts fresh. */
    public static void clearFinishedOperation() {
        // Compare-and-set so an operation started between the read and the reset is not dropped.
        Operation op = currentOperation.get();
        if (op != null && op.done) {
            currentOperation.compareAndSet(op, null);
        }
    }

    private static Observable<Progress> progressStream(Operation op) {
        return op.progress.observeOn(AndroidSchedulers.mainThread());
    }

    // Imported books only: entries from the "ebookscom" source are skipped.
    // Sorted by title, ignoring case.
    public static List<Book> getImportedBooks(Context context) {
        List<Book> books = StreamSupport.stream(BooksContract.getAllBooks(context))
                .filter(book -> !"ebookscom".equals(book.fsProviderId))
                .collect(Collectors.toList());
        // A null title sorts as the text "null" instead of throwing.
        Collections.sort(books, (a, b) -> String.valueOf(a.title).compareToIgnoreCase(String.valueOf(b.title)));
        return books;
    }

    /**
     * Export name for the given book, used in the missing and failed lists of
     * the report.
     */
    private static String exportNameFor(Book book) {
        // An empty path gives a File whose name is "", so the title is used.
        String path = TextUtils.isEmpty(book.filePath) ? "" : book.filePath;
        return buildExportName(book, new File(path));
    }

    /**
     * The on-disk name if it is not a generated one, otherwise the cleaned-up
     * book title, always with the correct extension.
     */
    static String buildExportName(Book book, File file) {
        String extension = book.type == Book.Type.PDF ? "pdf" : "epub";
        String base = file.getName();
        // Whole-name match: "42.epub" counts as generated, "My Book.epub" keeps "My Book".
        if (FILE_NAME_PATTERN.matcher(base).matches()) {
            base = ""; // never publish raw digit ids; use the title instead
        } else {
            int dot = base.lastIndexOf('.');
            // dot > 0 keeps a name whose only dot is the first character; the leading dot is
            // stripped later by sanitizeFileName.
            if (dot > 0) {
                base = base.substring(0, dot);
            }
            base = sanitizeFileName(base);
        }
        if (base.isEmpty()) {
            base = sanitizeFileName(book.title);
        }
        if (base.isEmpty()) {
            base = "Book " + book.id;
        }
        // Avoid "name.epub.epub" when the on-disk name already carries the extension.
        if (base.toLowerCase(Locale.ROOT).endsWith("." + extension)) {
            base = base.substring(0, base.length() - extension.length() - 1);
        }
        return base + "." + extension;
    }

    static String sanitizeFileName(String name) {
        if (name == null) {
            return "";
        }
        // Path separators, reserved characters and control characters become "_", and whitespace
        // runs become one space.
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").replaceAll("\\s+", " ").trim();
        if (name.length() > 100) {
            // Never split a surrogate pair.
            int cut = 100;
            // Cutting at 100 when char 99 is a high surrogate would split a pair, so one char less
            // is kept.
            if (Character.isHighSurrogate(name.charAt(cut - 1))) {
                cut -= 1;
            }
            name = name.substring(0, cut).trim();
        }
        // Strips leading and trailing dots and spaces: "..My Book. " becomes "My Book". An empty
        // result makes the caller fall back to the title.
        return name.replaceAll("^[. ]+|[. ]+$", "");
    }

    private static void runExport(Context context, Uri treeUri, Operation op) {
        try {
            Result result = exportBooks(context, treeUri, op);
            op.done = true; // before the events — late observers must see it
            op.progress.onNext(new Progress(result.total, result.total, result));
            op.progress.onCompleted();
        } catch (Throwable e) {
            Logs.log.error(e, "Export failed");
            // Set on failure too, so the next startExport can replace this operation.
            op.done = true;
            op.progress.onError(e);
        }
    }

    private static Result exportBooks(Context context, Uri treeUri, Operation op) {
        ContentResolver resolver = context.getContentResolver();
        // Document URI of the tree root, used as the parent for every created file.
        Uri treeDocument = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        // Snapshot what the folder already holds once (name -> size).
        Map<String, Long> existing = listExistingFiles(resolver, treeUri);

        List<Book> books = getImportedBooks(context);
        Result result = new Result(books.size());
        Logs.log.info("Exporting %d imported books", books.size());
        for (int i = 0; i < books.size(); i++) {
            // Emitted before each book, so done counts finished books: 3 books give 0, 1, 2 here,
            // then 3 with the result from runExport.
            op.progress.onNext(new Progress(i, books.size(), null));
            Book book = books.get(i);
            File source = TextUtils.isEmpty(book.filePath) ? null : new File(book.filePath);
            if (source == null || !source.isFile() || !source.canRead()) {
                Logs.log.warn("Book %d not readable at %s", book.id, book.filePath);
                result.missing.add(exportNameFor(book));
                continue;
            }
            String name = buildExportName(book, source);
            Long size = existing.get(name);
            // A same-named file of another size belongs to another file, so this book uses a name
            // that also carries its id and stays the same on every run.
            if (size != null && size != source.length()) {
                int dot = name.lastIndexOf('.');
                name = name.substring(0, dot) + " (" + book.id + ")" + name.substring(dot);
                size = existing.get(name);
            }
            // The null check comes first because comparing the Long with a long unboxes it. A
            // file of another size is not counted as present, and a new document is requested.
            if (size != null && size == source.length()) {
                result.alreadyPresent++;
                continue;
            }
            if (copyToDocument(resolver, treeDocument, name, mimeTypeOf(book), source)) {
                result.copied++;
                // Keeps the snapshot current, so a later book with the same name and size counts
                // as already present.
                existing.put(name, source.length());
            } else {
                result.failed.add(exportNameFor(book));
            }
        }
        Logs.log.info("Export done: %d copied, %d already there, %d missing, %d failed",
                result.copied, result.alreadyPresent, result.missing.size(), result.failed.size());
        return result;
    }

    private static String mimeTypeOf(Book book) {
        return book.type == Book.Type.PDF ? "application/pdf" : "application/epub+zip";
    }

    private static Map<String, Long> listExistingFiles(ContentResolver resolver, Uri treeUri) {
        Map<String, Long> files = new HashMap<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
        String[] projection = {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE};
        // A null cursor or a failed query leaves the map empty or partial; unlisted books are then
        // copied rather than skipped.
        try (Cursor cursor = resolver.query(children, projection, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                // Entries without a size are left out, so a same-named file of unknown size is
                // never treated as present.
                if (name != null && !cursor.isNull(1)) {
                    files.put(name, cursor.getLong(1));
                }
            }
        } catch (Exception e) {
            Logs.log.error(e, "Cannot list the export folder");
        }
        return files;
    }

    // Creates the document and streams the source into it; on any failure the
    // partly written document is deleted again.
    private static boolean copyToDocument(ContentResolver resolver, Uri parentDocument, String name, String mimeType, File source) {
        Uri document = null;
        try {
            document = DocumentsContract.createDocument(resolver, parentDocument, mimeType, name);
            if (document == null) {
                throw new IOException("Provider refused to create " + name);
            }
            long copied;
            try (InputStream in = new FileInputStream(source); OutputStream out = resolver.openOutputStream(document)) {
                if (out == null) {
                    throw new IOException("No output stream for " + document);
                }
                copied = IOUtils.copyLarge(in, out);
                out.flush();
            }
            // A source that changes length during the copy ends up here, and the new document is
            // deleted.
            if (copied != source.length()) {
                throw new IOException("Short copy: " + copied + " of " + source.length());
            }
            return true;
        } catch (Exception e) {
            Logs.log.error(e, "Cannot export " + source.getName());
            if (document != null) {
                try {
                    // Only reached once a document exists; a refused create leaves nothing to
                    // delete.
                    DocumentsContract.deleteDocument(resolver, document);
                } catch (Exception ignored) { // best-effort cleanup of a half-written file
                }
            }
            return false;
        }
    }
}
