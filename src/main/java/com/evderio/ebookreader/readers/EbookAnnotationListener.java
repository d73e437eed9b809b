/*
 * Stores and queries one book's bookmarks, notes, highlights and back actions for the reader,
 * translating between ReaderAnnotation and the database Annotation model. Reader types fold into
 * two stored types: bookmarks and notes are both BOOKMARK rows, told apart on read only by whether
 * the note is null, and highlights are HIGHLIGHT rows. Adding or deleting an annotation also
 * updates the sync table. Range queries turn the start cursor into a LIKE pattern on the stored
 * position, fetch rows 50 at a time and then filter by position in memory; rows without a position
 * are dropped on every read.
 */
package com.evderio.ebookreader.readers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.db.contracts.AnnotationsContract;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.models.Annotation;
import com.evderio.ebookreader.db.models.BackAction;
import com.evderio.ebookreader.readers.controllers.ReaderSliderMenuController;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.models.BackActionModel;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.RangeTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.models.ReaderBackAction;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.sync.db.SyncAnnotationsContract;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;
import java8.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;

public class EbookAnnotationListener implements AppAnnotationListener {
    /**
     * Used as the Context for the back-action calls and to read the slider menu's progress for
     * timestamp labels.
     */
    private final ReaderActivity activity;
    /**
     * Fixed at construction; every annotation query and insert is scoped to this book, while the
     * back-action methods take their own bookId.
     */
    private final long bookId;

    public EbookAnnotationListener(ReaderActivity activity, long bookId) {
        this.activity = activity;
        this.bookId = bookId;
    }

    @Override
    public String timestampLabel() {
        final String timestamp = UtilsString.formatDate(new Date(), "yyyy/MM/dd, HH:mm");
        final ReaderSliderMenuController sliderMenuController = activity.getReaderController().sliderMenuController;
        // The controller may be null, and a hidden progress bar also drops the progress part,
        // leaving only the local date and time.
        final boolean hasProgress = sliderMenuController != null && !sliderMenuController.isProgressHidden();
        if (hasProgress) {
            return timestamp + "; Progress: " + sliderMenuController.formatPercent();
        } else {
            return timestamp;
        }
    }

    @Override
    public int getAnnotationCount(Context context) {
        // Counts by loading and converting every annotation of the book, so rows without a
        // position are excluded, as in getAnnotations.
        return this.getAnnotations(context).size();
    }

    @Override
    public int countAnnotations(Context context, ReaderAnnotation.Type type, PositionTextCursor startRange, PositionTextCursor endRange) {
        return this.getAnnotationsInRange(context, type, startRange, endRange).size();
    }

    @Override
    public List<ReaderAnnotation> getAnnotations(Context context) {
        // No type, comment or range filter; the result is every row whose chapter parses to a
        // position.
        return readAnnotations(AnnotationsContract.queryByBook(context, bookId));
    }

    /**
     * Search annotations and return all results, read page by page.
     *
     * @param context
     * @param annotationType Search by Annotation.Type.
     * @param commentState   Search by AnnotationsContract.CommentState.
     * @param searchTerm     Selection on the position of the annotation.
     * @param startPosition  Skip annotations before this position, when both positions are set.
     * @param endPosition    Skip annotations after this position, when both positions are set.
     * @return list of ReaderAnnotation
     */
    private List<ReaderAnnotation> queryAnnotations(Context context,
                                                    Annotation.Type annotationType,
                                                    AnnotationsContract.CommentState commentState,
                                                    String searchTerm,
                                                    PositionTextCursor startPosition,
                                                    PositionTextCursor endPosition) {
        final List<ReaderAnnotation> result = new ArrayList<>();

        // Reads pages of 50 rows. The loop ends at the first page that returns fewer than 50 rows,
        // before the range and position filters are applied.
        for (int skip = 0; ; skip += 50) {
            final Cursor cursor = AnnotationsContract.queryAnnotations(
                    context, bookId, annotationType, commentState,
                    searchTerm, 50L, skip
            );

            final int rowCount = cursor.getCount();
            // rowCount is taken before filtering, so a full page whose rows are all filtered out
            // still continues the loop. Example: 120 matching rows arrive as pages of 50, 50 and
            // 20, and the third page ends it.
            final List<ReaderAnnotation> pageResult = filterCursor(cursor, annotation -> matchesRange(startPosition, endPosition, annotation));
            result.addAll(pageResult);
            if (rowCount < 50) {
                return result;
            }
        }
    }

    @Override
    public void updateBackAction(long bookId, @NonNull BackActionModel model) {
        final String chapter = model.getSummary();
        final PositionTextCursor textCursor = model.getPositionTextCursor();
        // Uses the signed-in account from prefs, the current time in milliseconds, and the cursor
        // in its string form.
        final ReaderBackAction backAction = new ReaderBackAction(EbookReaderPrefs.Accounts.getAccountId(), bookId, new Date().getTime(), textCursor.toString(), chapter);
        saveBackAction(backAction);
    }

    @Override
    public void deleteBackAction(ReaderBackAction backAction) {
        BooksContract.deleteBackAction(activity, backAction.getId());
    }

    @Override
    public List<ReaderBackAction> getBackActions(long accountId, long bookId) {
        // Keeps each row's id so that deleteBackAction can later remove that entry.
        return StreamSupport.stream(BooksContract.getBackActions(activity, accountId, bookId))
                .map(EbookAnnotationListener::toReaderBackAction)
                .collect(Collectors.toList());
    }

    @Override
    public void updateAnnotation(Context context, ReaderAnnotation annotation) {
        // Updating is a delete followed by an insert, so the annotation gets a new row id, and the
        // sync table records a deletion and a creation.
        deleteAnnotation(context, annotation);
        // The re-added row is then built with the same -1 id that a never-stored annotation
        // carries.
        annotation.id = -1L; // no longer has an id
        addAnnotation(context, annotation);
    }

    @Override
    public long addAnnotation(Context context, ReaderAnnotation annotation) {
        Annotation ann = toDbAnnotation(annotation);
        // Highlight notes longer than 200 characters are shortened only in the stored copy; the
        // caller's ReaderAnnotation keeps its full text.
        truncateHighlightNote(ann);
        long annotationId = AnnotationsContract.insertAnnotation(context, ann);
        annotation.id = annotationId; // makes sure we know the id to delete it later
        // Created after the insert so the sync entry can reference the new row id.
        SyncAnnotationsContract.createAnnotation(context, annotationId, bookId);
        return annotationId;
    }

    @Override
    public void deleteAnnotation(Context context, ReaderAnnotation annotation) {
        // -1 marks an annotation that was never stored, so deleting it does nothing.
        if (annotation.id != -1) { // only annotations with an id can be deleted
            deleteAnnotationById(context, annotation.id);
        }
    }

    @Override
    public void deleteAnnotationById(Context context, long annotationId) {
        AnnotationsContract.deleteAnnotation(context, annotationId);
        // If the sync table holds a created entry for this id, that entry is removed; otherwise a
        // deletion mark is recorded.
        if (SyncAnnotationsContract.isCreated(context, annotationId)) {
            SyncAnnotationsContract.deleteAnnotation(context, annotationId);
        } else {
            SyncAnnotationsContract.markDeleted(context, annotationId);
        }
    }

    @Override
    public void deleteAnnotationsInRange(Context context, ReaderAnnotation.Type type, PositionTextCursor startRange, PositionTextCursor endRange) {
        // Deletes one by one, each with its own sync bookkeeping, using the same filters as
        // getAnnotationsInRange.
        for (ReaderAnnotation ann : getAnnotationsInRange(context, type, startRange, endRange)) {
            deleteAnnotation(context, ann);
        }
    }

    @Override
    public List<ReaderAnnotation> getAnnotationsInRange(Context context, ReaderAnnotation.Type type, PositionTextCursor startRange, PositionTextCursor endRange) {
        String rangePosition = null;
        if (startRange != null) {
            // startAt starts at the full length of startRange and is cut to the common-prefix
            // length only when endRange has the same size.
            int startAt = startRange.size();
            if (endRange != null && endRange.size() == startAt) {
                for (int i = 0; i < startAt; i++) {
                    if (startRange.getAt(i) != endRange.getAt(i)) {
                        startAt = i;
                        break;
                    }
                }
            }
            // Example: start 3,5,2 and end 3,7,1 differ at index 1, so startAt is 1 and the
            // pattern is "3,%". Identical cursors give "3,5,2" with no wildcard, and a difference
            // at index 0 gives "%".
            rangePosition = "";
            if (startAt == 0) {
                rangePosition += "%";
            } else {
                boolean firstAppend = true;
                for (int i = 0; i < startAt; i++) {
                    if (firstAppend) {
                        firstAppend = false;
                    } else {
                        rangePosition += ",";
                    }
                    rangePosition += String.valueOf(startRange.getAt(i));
                }

                if (startAt < startRange.size()) {
                    rangePosition += ",%";
                }
            }
        }
        String chapterNeedle = null;
        if (rangePosition != null) {
            // AND binds tighter than OR, so a row matches on position, or on range when it has no
            // position; a null startRange leaves the needle null and applies no position filter.
            chapterNeedle = "position LIKE \"" + rangePosition + "\"" + " OR position IS NULL AND range LIKE \"" + rangePosition + "\"";
        }
        AnnotationsContract.CommentState commentState = AnnotationsContract.CommentState.INDIFFERENT; // no filter
        // BOOKMARK is the stored type for both bookmarks and notes, so only HIGHLIGHT changes it;
        // the comment state then tells notes from bookmarks.
        Annotation.Type annotationType = Annotation.Type.BOOKMARK;
        switch (type) {
            case BOOKMARK:
                commentState = AnnotationsContract.CommentState.NOT_PRESENT; // bookmark is an annotation without comment
                break;
            case NOTE:
                commentState = AnnotationsContract.CommentState.PRESENT; // note is an annotation with a comment
                break;
            case HIGHLIGHT:
                annotationType = Annotation.Type.HIGHLIGHT; // change filtering to be for highlights. No comment state filtering is necessary (just disable it)
                break;
        }
        return queryAnnotations(context, annotationType, commentState, chapterNeedle, startRange, endRange);
    }

    @Override
    public String bookTitle(Context context) {
        // The book row is expected to exist for this listener's bookId.
        return BooksContract.getBookById(context, bookId).get().title;
    }

    @Override
    public Uri exportNote(Context context, String fileName, String content) {
        final File dir = EbookReaderPaths.getAnnotationsDir(context);
        final File file = new File(dir, fileName + ".md");
        // An existing export with the same name is replaced.
        if (file.exists()) {
            file.delete();
        }
        try {
            file.createNewFile();
            FileUtils.writeStringToFile(file, content);
        } catch (IOException e) {
            // A write failure is only printed, and a Uri for the file is still returned.
            e.printStackTrace();
        }
        // The authority must match a FileProvider declared by the app for the Uri to be built.
        return FileProvider.getUriForFile(context, "com.evderio.ebookreader.fileprovider", file);
    }

    private ReaderAnnotation toReaderAnnotation(Annotation annotation) {
        final ReaderAnnotation ret = new ReaderAnnotation();
        ret.id = (annotation.id);
        switch (annotation.type) {
            case BOOKMARK:
                // A bookmark row that carries a comment is read back as a note.
                ret.type = (annotation.note == null) ? ReaderAnnotation.Type.BOOKMARK : ReaderAnnotation.Type.NOTE;
                break;
            case HIGHLIGHT:
                ret.type = (ReaderAnnotation.Type.HIGHLIGHT);
                break;
        }
        ret.text = (annotation.note);
        ret.label = (annotation.selectedText);
        // The chapter column holds the position and the location column holds the range;
        // toDbAnnotation writes them back the same way.
        ret.position = (PositionTextCursor.parse(annotation.chapter));
        ret.range = (RangeTextCursor.parse(annotation.location));
        ret.createdAt = (annotation.created);
        return ret;
    }

    private Annotation toDbAnnotation(ReaderAnnotation annotation) {
        final Annotation ret = new Annotation();
        // Mirrors toReaderAnnotation: the row id is the reader's id (-1 for a new one), and the
        // row belongs to this listener's book.
        ret.id = annotation.id;
        ret.bookId = bookId;
        switch (annotation.type) {
            case BOOKMARK:
            case NOTE:
                ret.type = Annotation.Type.BOOKMARK;
                break;
            case HIGHLIGHT:
                ret.type = Annotation.Type.HIGHLIGHT;
                break;
        }
        ret.note = annotation.text;
        ret.selectedText = annotation.label;
        // A null cursor is stored as null, which toReaderAnnotation and hasPosition later treat as
        // having no position.
        ret.chapter = annotation.position == null ? null : annotation.position.toString();
        ret.location = annotation.range != null ? annotation.range.toString() : null;
        ret.created = annotation.createdAt;
        return ret;
    }

    private void truncateHighlightNote(Annotation annotation) {
        if (!isHighlight(annotation)) {
            return;
        }
        truncateNote(annotation);
    }

    private Annotation truncateNote(Annotation ann) {
        // Example: a 250-character note becomes its first 100 characters, " ... ", and its last
        // 100 (205 characters in all); a note of exactly 200 characters is kept as it is.
        final int len = ann.note != null ? ann.note.length() : 0;
        if (len > 200) { // keep only the first and the last 100 characters
            ann.note = ann.note.substring(0, 100) + " ... " + ann.note.substring(len - 100, len);
        }
        return ann;
    }

    private List<ReaderAnnotation> readAnnotations(Cursor cursor) {
        return filterCursor(cursor, null);
    }

    private List<ReaderAnnotation> filterCursor(Cursor cursor, @Nullable AnnotationFilter filter) {
        Stream<ReaderAnnotation> annotationsStream = IterableCursor.wrap(cursor)
                .stream()
                .flatMap(iterableCursor -> toAnnotationStream(filter, iterableCursor));

        // Applied after the optional filter, so rows with a null position are dropped even though
        // matchesRange accepts them.
        return annotationsStream
                .filter(EbookAnnotationListener::hasPosition)
                .collect(Collectors.toList());
    }

    private Stream<ReaderAnnotation> toAnnotationStream(@Nullable AnnotationFilter filter, IterableCursor iterableCursor) {
        // Returning a stream of zero or one item lets flatMap drop rejected annotations while
        // converting each row only once.
        ReaderAnnotation annotation = toReaderAnnotation(AnnotationsContract.fromCursor(iterableCursor.getCursor()));
        if (filter != null && !filter.matches(annotation)) {
            return RefStreams.empty(); // empty stream
        }
        return RefStreams.of(annotation);
    }

    private interface AnnotationFilter {
        boolean matches(ReaderAnnotation annotation);
    }

    private static boolean matchesRange(PositionTextCursor startRange, PositionTextCursor endRange, ReaderAnnotation annotation) {
        // If either bound or the position is missing, the row passes, and the SQL pattern is then
        // the only range limit.
        if (startRange == null || endRange == null || annotation.position == null) {
            return true;
        }
        return annotation.position.isBetween(startRange, endRange);
    }

    private static boolean hasPosition(ReaderAnnotation annotation) {
        return annotation.position != null;
    }

    private boolean isHighlight(Annotation annotation) {
        return annotation.type == Annotation.Type.HIGHLIGHT;
    }

    private static ReaderBackAction toReaderBackAction(BackAction backAction) {
        return new ReaderBackAction(backAction.getId(), backAction.getAccountId(), backAction.getBookId(), backAction.getCreatedAt(), backAction.getTextCursor(), backAction.getSummary());
    }

    private void saveBackAction(ReaderBackAction backAction) {
        final BackAction bkAction = new BackAction(backAction.getAccountId(), backAction.getBookId(), backAction.getTimestamp(), backAction.getPosition(), backAction.getSummary());
        BooksContract.addBackAction(activity, bkAction);
    }
}
