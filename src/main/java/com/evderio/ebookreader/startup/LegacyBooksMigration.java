package com.evderio.ebookreader.startup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.logging.Logs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.ReplaySubject;

/**
 * Copies books whose files lie outside app storage into it, and points the
 * book table at the copies.
 * <p>
 * Each pass or recovery runs once per key on a single background thread; a
 * second request for a running key gets the running operation.
 */
public class LegacyBooksMigration {

    /**
     * The key of the startup scan.
     */
    public static final Object scanKey = "legacy-books-scan";

    /**
     * One thread for every key, so a recovery queued behind the scan runs only after the scan
     * ends, and no two copies write into the books directory at once.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Maps a key to its latest operation. A finished operation stays here until it is cleared or
     * replaced, so late observers still get its result.
     */
    private static final Map<Object, Operation> operations = new ConcurrentHashMap<>();


    /**
     * Starts the scan if it is not already running, and clears it once it
     * ends.
     */
    public static void startMigration(Context context) {
        // The callbacks clear the key, so the next call starts a new scan rather than returning
        // the finished one.
        getMigrationOperation(context).subject.subscribe(
                result -> onMigrationDone(result),
                e -> onMigrationError(e)
        );
    }

    /**
     * Gives the scan's operation, starting it if it is not running.
     */
    private static Operation getMigrationOperation(Context context) {
        // The application context is held instead, because the background task can outlive the
        // calling activity.
        Context appContext = context.getApplicationContext();
        return startOperation(scanKey, () -> runPass(appContext));
    }

    private static Result runPass(Context context) throws Exception {
        return runMigrationPass(context);
    }

    private static void onMigrationDone(Result result) {
        clearOperation(scanKey);
    }

    private static void onMigrationError(Throwable e) {
        Logs.logger.error(e, "Legacy book pass failed");

        clearOperation(scanKey);
    }

    /**
     * Waits on the scan, starting it if needed, and then clears it.
     */
    public static void awaitMigration(Context context) {
        getMigrationOperation(context).subject.toBlocking().single();
        clearOperation(scanKey);
    }

    /**
     * Gives the scan's result on the main thread, starting the scan if needed.
     */
    public static Observable<Result> observeMigration(Context context) {
        return toObservable(getMigrationOperation(context));
    }

    /**
     * Copies the located file of a book into app storage, under the book's id
     * as the key, and gives the result on the main thread.
     */
    public static Observable<Result> recoverBook(Context context, long bookId, Uri locatedFile) {
        Context appContext = context.getApplicationContext();

        // The book id is boxed as a Long key, so it never collides with the string scan key. A
        // recovery of one book never joins the scan.
        return toObservable(
                startOperation(bookId, () -> recoverFromUri(appContext, bookId, locatedFile))
        );
    }

    private static Result recoverFromUri(Context context, long bookId, Uri locatedFile) throws Exception {
        return recoverLocatedBook(context, bookId, locatedFile);
    }


    private static Result recoverLocatedBook(Context context, long bookId, Uri locatedFile) {
        Optional<Book> foundBook = BooksContract.getBookById(context, bookId);
        if (!foundBook.isPresent()) {
            // The book is gone; there is nothing to recover.
            Logs.logger.warn("Book %d is gone; nothing to recover", bookId);
            return Result.ofLocated(Optional.empty());
        }

        // A book already in app storage is not copied again. Its current path is returned as the
        // located one.
        if (EbookReaderPaths.isBookPathInAppStorage(context, foundBook.get().filePath)) {
            Logs.logger.info("Book %d is already in app storage; keeping what is there", bookId);
            return Result.ofLocated(Optional.of(foundBook.get().filePath));
        }

        return Result.ofLocated(copyLocatedFile(context, foundBook.get(), locatedFile));
    }

    private static Optional<String> copyLocatedFile(Context context, Book book, Uri locatedFile) {
        File booksDir = EbookReaderPaths.getBooksDir(context);
        File target = targetFileFor(booksDir, book);
        File tempFile = partFileFor(target);

        // Any target or part file left by an earlier attempt is removed before anything is
        // written.
        deleteQuietly(target);
        deleteQuietly(tempFile);

        long sourceSize = querySize(context.getContentResolver(), locatedFile);
        // An unknown size counts as 0, so only the 32 MB margin is required, and copyStream sets
        // no length limit.
        long shortfall = spaceShortfall(booksDir, sourceSize == -1 ? 0 : sourceSize);
        if (shortfall > 0) {
            // Nothing has been written yet, so the database is untouched.
            Logs.logger.warn("Not recovering book %d, short of %d bytes", book.id, shortfall);

            return Optional.empty();
        }

        try {
            FileUtils.forceMkdir(booksDir);
            try (InputStream in = context.getContentResolver().openInputStream(locatedFile)) {
                // The result is null-checked because a provider can return no stream. No part file
                // exists yet, so there is nothing to delete.
                if (in == null) {
                    Logs.logger.warn("No stream for the located file of book %d", book.id);
                    return Optional.empty();
                }

                try (OutputStream out = new FileOutputStream(tempFile)) {
                    copyStream(in, out, booksDir, sourceSize);
                }
            }

            // With an unknown size, only an empty copy is rejected.
            if (!verifyCopy(tempFile, sourceSize, book.id)) {
                deleteQuietly(tempFile);
                return Optional.empty();
            }

            return moveIntoPlace(context, book, tempFile, target) ? Optional.of(target.getAbsolutePath()) : Optional.empty();

        } catch (IOException
                | SecurityException
                | IllegalStateException ex) {

            Logs.logger.warnException(ex, "Cannot copy the located file for book %d", book.id);
            deleteQuietly(tempFile);

            return Optional.empty();
        }
    }

    /**
     * Gives the size the provider declares, or {@code -1} when it declares
     * none.
     */
    private static long querySize(ContentResolver resolver, Uri uri) {
        // A null cursor, an empty cursor, or a missing or null SIZE column all give -1. A negative
        // size is also reported as -1.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.SIZE);

                if (column != -1 && !cursor.isNull(column)) {
                    long size = cursor.getLong(column);
                    return size < 0 ? -1 : size;
                }
            }
        } catch (IllegalStateException ex) {
            Logs.logger.warnException(ex, "Cannot read the size of %s", uri);
        }

        return -1;
    }

    /**
     * Describes a document the user picked: its name, its size and its MIME
     * type.
     */
    public static PickedDocument describePickedDocument(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        String mimeType = resolver.getType(uri);
        String name = ImportRunner.resolveFileName(resolver, uri, mimeType);

        return new PickedDocument(name, querySize(resolver, uri), mimeType);
    }

    /**
     * Gives the unfinished operation under the key, or starts a new one on the
     * background thread.
     * <p>
     * A finished operation under the key is replaced by the new one.
     */
    private static Operation startOperation(Object key, Callable<Result> task) {
        // The new operation goes into the map before it is submitted, so any caller that races
        // this one finds it and joins it rather than starting a second run.
        Operation operation = new Operation();
        Operation active = null;

        while (true) {
            active = operations.putIfAbsent(key, operation);
            if (active == null) {
                break;
            }

            // An unfinished operation is shared. A finished one is swapped for the new one only
            // when it is still the mapped value. If another thread changed the key meanwhile, the
            // loop tries again.
            if (!active.done) {
                return active;
            }

            if (operations.replace(key, active, operation)) {
                break;
            }
        }

        executor.execute(() -> runInBackground(operation, task));

        return operation;
    }

    private static void runInBackground(Operation operation, Callable<Result> task) {
        runOperation(operation, task);
    }

    private static void runOperation(Operation operation, Callable<Result> task) {
        try {
            // done is set before anything is emitted. A subscriber that calls clearOperation from
            // its callback then sees the operation as finished, and the key is freed.
            Result result = task.call();

            operation.done = true;
            operation.subject.onNext(result);
            operation.subject.onCompleted();
        } catch (Throwable e) {
            Logs.logger.error(e, "Legacy book operation failed");

            operation.done = true;
            operation.subject.onError(e);
        }
    }

    /**
     * Forgets the operation under the key once it has finished.
     */
    public static void clearOperation(Object key) {
        Operation finished = operations.get(key);
        if (finished != null && finished.done) {
            // A two-argument remove, so an operation started under the key after the lookup is not
            // removed.
            operations.remove(key, finished);
        }
    }

    /**
     * Gives the operation under the key, when there is one, as an observable
     * on the main thread.
     */
    public static Optional<Observable<Result>> observeOperation(Object key) {
        Operation operation = operations.get(key);

        return operation == null ? Optional.empty() : Optional.of(toObservable(operation));
    }

    /**
     * Gives the operation's subject as an observable on the main thread
     * scheduler.
     */
    private static Observable<Result> toObservable(Operation operation) {
        return operation.subject
                .observeOn(AndroidSchedulers.mainThread());
    }


    private static List<Book> listBooksToMigrate(Context context) {
        // Books with no path, and books already in app storage, are left out. An empty result ends
        // the pass with zero counts.
        return StreamSupport.stream(BooksContract.getAllBooks(context))
                .filter(book -> hasPath(book))
                .filter(book -> isOutsideAppStorage(context, book))
                .collect(Collectors.toList());
    }

    private static boolean hasPath(Book book) {
        return !TextUtils.isEmpty(book.filePath);
    }

    private static boolean isOutsideAppStorage(Context context, Book book) {
        return !EbookReaderPaths.isBookPathInAppStorage(context, book.filePath);
    }

    private static Result runMigrationPass(Context context) {
        List<Book> books = listBooksToMigrate(context);
        if (books.isEmpty()) {
            return Result.ofCounts(0, Collections.emptyList(), 0);
        }

        File booksDir = EbookReaderPaths.getBooksDir(context);

        // Targets and part files left by copies that did not finish are
        // deleted first.
        deleteStaleTargets(booksDir, books);

        List<Book> locatable = new ArrayList<>();
        List<Book> remaining = new ArrayList<>();
        for (Book book : books) {
            // Only books readable at their recorded path are copied in this pass. The rest are
            // reported in remaining.
            if (new File(book.filePath).canRead()) {
                locatable.add(book);
            } else {
                // Not readable from here; these need locating.
                remaining.add(book);
            }
        }

        // Space for all readable books is checked up front, so either none is copied or the pass
        // starts with room for all of them.
        long shortfall = totalShortfall(booksDir, locatable);
        if (shortfall > 0) {
            int count = locatable.size();

            // Nothing moved, so the database still points at the original
            // files.
            Logs.logger.warn("Not migrating %d books, short of %d bytes on %s",
                    count, shortfall, booksDir.getAbsolutePath());

            return Result.ofCounts(0, remaining, shortfall);
        }

        int migrated = 0;
        for (Book book : locatable) {
            if (copyBook(context, booksDir, book)) {
                migrated++;
            } else {
                remaining.add(book);
            }
        }

        Logs.logger.info("Migrated %d of %d readable books; %d need locating",
                migrated, locatable.size(), remaining.size());

        return Result.ofCounts(migrated, remaining, 0);
    }

    /**
     * Deletes any existing target and part file of each book.
     */
    private static void deleteStaleTargets(File booksDir, List<Book> books) {
        for (Book book : books) {
            File target = targetFileFor(booksDir, book);
            deleteQuietly(target);
            deleteQuietly(partFileFor(target));
        }
    }

    /**
     * Gives how many bytes the directory is short of for holding all of the
     * books, or 0 when they all fit.
     */
    private static long totalShortfall(File booksDir, List<Book> books) {
        long needed = 0;
        for (Book book : books) {
            // File.length() gives 0 for a file that is missing or unreadable. A total of 0 skips
            // the margin check altogether.
            needed += new File(book.filePath).length();
        }

        return needed == 0 ? 0 : spaceShortfall(booksDir, needed);
    }

    /**
     * Gives how many bytes the directory is short of for holding that many,
     * or 0 when they fit.
     * <p>
     * A margin of ten percent, and at least 32 MB, is kept free.
     */
    private static long spaceShortfall(File directory, long size) {
        // Example: 500 MB gives a 50 MB margin and 550 MB required; with 520 MB usable the
        // shortfall is 30 MB. Below 320 MB the 32 MB floor applies, so 100 MB needs 132 MB.
        long margin = Math.max(size / 10, 32L * 1024 * 1024);
        long required = size + margin;
        // A sum past Long.MAX_VALUE wraps to a negative value and is treated as never fitting.
        if (required < 0) {
            // The sum overflowed.
            return Long.MAX_VALUE;
        }

        long usable = directory.getUsableSpace();
        return required > usable ? required - usable : 0;
    }

    /**
     * Copies a book into app storage and points the database at the copy.
     * <p>
     * The bytes are copied to a part file first; only a verified copy is
     * moved into place.
     */
    private static boolean copyBook(Context context, File booksDir, Book book) {
        File target = targetFileFor(booksDir, book);
        File tempFile = partFileFor(target);
        File source = new File(book.filePath);

        try {
            FileUtils.forceMkdir(booksDir);

            // The part file sits beside the target in the same directory, so the later rename
            // moves it within one file system.
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(tempFile)) {
                copyStream(in, out, booksDir, source.length());
            }

            // An empty source always fails this check, so such a book stays in remaining.
            if (!verifyCopy(tempFile, source.length(), book.id)) {
                deleteQuietly(tempFile);
                return false;
            }

            return moveIntoPlace(context, book, tempFile, target);
        } catch (IOException
                | SecurityException e) {

            Logs.logger.warnException(e, "Cannot copy book %d into app storage", book.id);
            deleteQuietly(tempFile);
            return false;
        }
    }

    private static void copyStream(InputStream in, OutputStream out,
                                   File watchFor, long declaredSize)
            throws IOException {

        byte[] buffer = new byte[8192];
        long copied = 0;
        long sinceCheck = 0;
        int read;

        while ((read = in.read(buffer)) != -1) {
            copied += read;

            // A declared size of 0 or -1 sets no limit. A larger size stops a source that grows
            // during the copy.
            if (declaredSize > 0 && copied > declaredSize) {
                throw new IOException("Source is longer than the " + declaredSize + " bytes it declared");
            }

            sinceCheck += read;
            if (sinceCheck >= 4 * 1024 * 1024) {
                // The free space is checked every 4 MB.
                if (watchFor.getUsableSpace() < 32L * 1024 * 1024) {
                    throw new IOException("Ran out of room after " + copied + " bytes");
                }

                sinceCheck = 0;
            }

            out.write(buffer, 0, read);
        }

        out.flush();
    }

    /**
     * Gives whether the copy is not empty and, when a size is known, has that
     * size.
     */
    private static boolean verifyCopy(File tempFile, long size, long bookId) {
        long copiedSize = tempFile.length();

        if (copiedSize == 0) {
            Logs.logger.warn("Copy of book %d came out empty; discarding it", bookId);
            return false;
        }

        if (size > 0 && copiedSize != size) {
            Logs.logger.warn("Copy of book %d is %d bytes, expected %d; discarding it", bookId, copiedSize, size);
            return false;
        }

        return true;
    }

    /**
     * Moves the copy into place and points the database at it, if the book
     * still has the path it was copied from.
     */
    private static boolean moveIntoPlace(Context context, Book book, File tempFile, File target) {
        // The copy is not in place yet, so the database still points at the original file.
        if (!tempFile.renameTo(target)) {
            Logs.logger.warn("Cannot move the copy of book %d into place", book.id);

            deleteQuietly(tempFile);
            return false;
        }

        // The path is updated only while the row still holds the path the copy was made from.
        // Exactly one row must change.
        int updated = BooksContract.updateFilePathIfMatches(
                context, book.id, book.filePath, target.getAbsolutePath()
        );
        if (updated != 1) {
            // Nothing points at the copy, so it is discarded.
            Logs.logger.warn("Book %d moved or was deleted mid-copy (%d rows); discarding the copy",
                    book.id, updated);

            deleteQuietly(target);
            return false;
        }

        // The in-memory book is kept in step with the row just written.
        book.filePath = target.getAbsolutePath();

        return true;
    }

    /**
     * Gives the temporary file a copy is written to before it is moved into
     * place.
     */
    private static File partFileFor(File target) {
        return new File(target.getAbsolutePath() + ".part");
    }

    /**
     * Gives the book's file in app storage: its id with the extension of its
     * format.
     */
    private static File targetFileFor(File booksDir, Book book) {
        Book.Type type = book.type;
        if (type == null) {
            // A book with no stored type has its type derived from its current file name.
            type = Book.Type.fromFileName(book.filePath);
        }

        return new File(booksDir, book.id + "." + type.extension);
    }

    private static void deleteQuietly(File file) {
        if (file.exists() && !file.delete()) {
            Logs.logger.warn("Cannot delete %s", file.getAbsolutePath());
        }
    }


    private LegacyBooksMigration() {}


    private static final class Operation {

        final ReplaySubject<Result> subject = ReplaySubject.createWithSize(1);

        /**
         * Volatile because it is written on the executor thread and read by callers on other
         * threads.
         */
        volatile boolean done;

    }

    /**
     * A document the user picked, as its provider describes it.
     */
    public static final class PickedDocument {

        /**
         * The file name the provider gives, or {@code null}.
         */
        public final String name;

        /**
         * Size of the file, and {@code -1} when the provider does not say.
         */
        public final long size;

        /**
         * The MIME type the provider returns, when it has one.
         */
        public final String mimeType;

        PickedDocument(String name, long size, String mimeType) {
            this.name = name;
            this.size = size;
            this.mimeType = mimeType;
        }

        /**
         * Tells whether the MIME type or the name's extension matches the
         * given format.
         */
        public boolean matchesType(Book.Type type) {
            if (type == Book.Type.PDF) {
                return "application/pdf".equals(mimeType) || hasExtension("pdf");
            }
            // Every type other than PDF is matched as EPUB.
            return "application/epub+zip".equals(mimeType)
                    || "application/epub+xml".equals(mimeType)
                    || hasExtension("epub");
        }

        private boolean hasExtension(String extension) {
            // The extension check ignores case, and a missing name never matches.
            return name != null && name.toLowerCase().endsWith("." + extension);
        }

    }

    public static final class Result {

        /**
         * Number of books moved into app storage.
         */
        public final int migrated;

        /**
         * Books that were not moved and need locating.
         */
        public final List<Book> remaining;

        /**
         * Bytes the pass was short of, or 0 when there was room.
         */
        public final long shortfallBytes;


        /**
         * The recovered book's path in app storage, when there is one.
         */
        public final Optional<String> location;


        private Result(int migrated, List<Book> remaining, long shortfallBytes, Optional<String> location) {
            this.migrated = migrated;
            // A read-only view; the lists passed in are not changed after a Result is built.
            this.remaining = Collections.unmodifiableList(remaining);
            this.shortfallBytes = shortfallBytes;
            this.location = location;
        }

        static Result ofCounts(int migrated, List<Book> remaining, long shortfallBytes) {
            return new Result(migrated, remaining, shortfallBytes, Optional.empty());
        }

        static Result ofLocated(Optional<String> location) {
            // A located copy counts as one migrated book.
            return new Result(location.isPresent() ? 1 : 0, Collections.emptyList(), 0, location);
        }


        public boolean hasShortfall() {
            return shortfallBytes > 0;
        }

    }

}
