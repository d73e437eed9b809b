/*
 * Contract through which the reader hands annotation and back-action storage to the host app. It
 * covers listing, counting, adding, updating and deleting annotations, either for all of them or
 * filtered by type between two text positions. It also covers the book title, the bookmark label
 * and note export. Annotation calls take an Android Context, while back-action calls are keyed by
 * account and book ids.
 */
package com.evderio.ebookreader.readers.listeners;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.readers.models.BackActionModel;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.models.ReaderBackAction;

import java.util.List;

public interface AppAnnotationListener {
    String bookTitle(Context context);

    /**
     * Label of a new bookmark: the current date and time, with the reading progress when known.
     */
    String timestampLabel();

    /**
     * Writes the content to a file with the given name and returns a URI other apps may read.
     */
    Uri exportNote(Context context, String fileName, String content);

    void deleteAnnotationsInRange(Context context, ReaderAnnotation.Type type, PositionTextCursor start, PositionTextCursor end);
    List<ReaderAnnotation> getAnnotations(Context context);
    List<ReaderAnnotation> getAnnotationsInRange(Context context,
                                                 ReaderAnnotation.Type type,
                                                 PositionTextCursor start,
                                                 PositionTextCursor end);

    /**
     * Takes only a Context, unlike countAnnotations, which also filters by type and position
     * range.
     */
    int getAnnotationCount(Context context);

    int countAnnotations(Context context,
                         ReaderAnnotation.Type type,
                         PositionTextCursor start,
                         PositionTextCursor end);

    /**
     * Returns a long, the same type deleteAnnotationById takes.
     */
    long addAnnotation(Context context, ReaderAnnotation annotation);

    void updateAnnotation(Context context, ReaderAnnotation annotation);

    void deleteAnnotation(Context context, ReaderAnnotation annotation);

    void deleteAnnotationById(Context context, long annotationId);

    /**
     * Back actions are looked up by account and book, updated by book id alone, and deleted by
     * passing the action object.
     */
    List<ReaderBackAction> getBackActions(long accountId, long bookId);

    void updateBackAction(long bookId, @NonNull BackActionModel backAction);

    void deleteBackAction(ReaderBackAction backAction);
}
