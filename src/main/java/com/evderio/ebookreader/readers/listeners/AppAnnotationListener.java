package com.evderio.ebookreader.readers.listeners;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.evderio.ebookreader.readers.models.BackActionModel;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.models.ReaderBackAction;

import java.util.List;

/**
 * Callbacks the reader calls to read and store annotations and back actions of the open book.
 */
public interface AppAnnotationListener {
    String getBookPath(Context context);
    String getBookFormat();

    Uri createShareUri(Context context, String path, String name);

    /**
     * Start and end cursors bound the text range, and type selects the annotation kind.
     */
    void createAnnotation(Context context, ReaderAnnotation.Type type, PositionTextCursor start, PositionTextCursor end);
    List<ReaderAnnotation> getAnnotations(Context context);
    List<ReaderAnnotation> getAnnotationsInRange(Context context,
                                                 ReaderAnnotation.Type type,
                                                 PositionTextCursor start,
                                                 PositionTextCursor end);

    int getAnnotationCount(Context context);

    /**
     * Unlike getAnnotationCount, counts only annotations of the given type within start and end.
     */
    int countAnnotations(Context context,
                         ReaderAnnotation.Type type,
                         PositionTextCursor start,
                         PositionTextCursor end);

    long addAnnotation(Context context, ReaderAnnotation annotation);

    void updateAnnotation(Context context, ReaderAnnotation annotation);

    void deleteAnnotation(Context context, ReaderAnnotation annotation);

    void deleteAnnotationById(Context context, long annotationId);

    List<ReaderBackAction> getBackActions(long bookId, long annotationId);

    /**
     * backAction must not be null, as the NonNull marking states.
     */
    void updateBackAction(long annotationId, @NonNull BackActionModel backAction);

    void performBackAction(ReaderBackAction backAction);
}
