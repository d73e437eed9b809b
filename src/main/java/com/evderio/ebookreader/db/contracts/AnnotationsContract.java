/*
 * Stores and reads book annotations through the annotations content provider. toContentValues maps
 * the model onto the columns (selectedText to description, note to comment, chapter to position,
 * location to range), and fromCursor maps them back. Lookups by id return an Optional. Queries by
 * book build a selection string with matching arguments and return the provider's Cursor to the
 * caller, who must close it.
 */
package com.evderio.ebookreader.db.contracts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.db.accessobjects.AnnotationsAccessObject;
import com.evderio.ebookreader.db.models.Annotation;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java8.util.Optional;

public class AnnotationsContract {
	public static final Uri contentUri = AnnotationsAccessObject.contentUri;

	public static ContentValues toContentValues(Annotation annotation) {
		final ContentValues cv = new ContentValues();

		// Same convention as for accounts: a negative id is left out so the provider assigns one.
		if (annotation.id > -1L) {
			cv.put(Annotations._ID, annotation.id);
		}

		cv.put("book_id", annotation.bookId);
		// fromCursor reads this column back into localId, not into the hash.
		cv.put("unique_attr", annotation.computeHash());
		cv.put("type", annotation.type.toCodeString());

		// Null fields are left out of the values, so an insert leaves those columns to the table's
		// defaults.
		if (annotation.selectedText != null) {
			cv.put("description", annotation.selectedText);
		}
		if (annotation.note != null) {
			cv.put("comment", annotation.note);
		}
		if (annotation.chapter != null) {
			cv.put("position", annotation.chapter);
		}
		if (annotation.location != null) {
			cv.put("range", annotation.location);
		}

		return cv;
	}

	public static long insertAnnotation(final Context context, final Annotation annotation) {
		// The new row id is parsed from the URI the insert returns and stored on the annotation.
		annotation.id = ContentUris.parseId(context.getContentResolver().insert(contentUri, toContentValues(annotation)));

		return annotation.id;
	}

	public static void deleteAnnotation(final Context context, final long annotationId) {
		context.getContentResolver().delete(contentUri, UtilsDb.getIdSelection(), UtilsDb.idArgs(annotationId));
	}

	public static Optional<Annotation> findAnnotation(final Context context, final long annotationId) {
		// A null projection requests every column; the Optional is empty when no row has this id.
		return IterableCursor.queryWhere(context, contentUri, null, UtilsDb.getIdSelection(), UtilsDb.idArgs(annotationId))
				.mapFirst(AnnotationsContract::readAnnotation);
	}

	public static Cursor queryByBook(final Context context, final long bookId) {
		return queryWithSelection(context, "book_id=?", String.valueOf(bookId));
	}

	protected static Cursor queryWithSelection(final Context context, final String selection, final String... selectionArgs) {
		return IterableCursor.queryWhere(context, contentUri, null, selection, selectionArgs)
				.getCursor();
	}

	public interface Annotations extends BaseColumns {
	}

	public enum CommentState {
		INDIFFERENT,
		PRESENT,
		NOT_PRESENT,
	}

	/**
	 * Example: bookId 5, PRESENT, an empty query, limit 10 and offset 20 give "book_id=? AND
	 * type=? AND comment IS NOT NULL LIMIT ? OFFSET ?" with the arguments 5, the type code, 10 and
	 * 20.
	 */
	private static Cursor buildQuery(final Context context, final long bookId, final Annotation.Type type, final CommentState commentState, final String query, final @Nullable Long limit, final @Nullable Long offset) {
		String noCommentsWherePredicate = "";

		// The query text goes into the selection as written, in parentheses, with no arguments
		// bound for it.
		if (!TextUtils.isEmpty(query)) {
			noCommentsWherePredicate = " AND (" + query + ")";
		}

		if (commentState != CommentState.INDIFFERENT) {
			noCommentsWherePredicate += " AND comment" + (commentState == CommentState.PRESENT ? " IS NOT NULL" : " IS NULL");
		}

		// Book id and type code come first to match the two leading placeholders, and the LIMIT
		// and OFFSET values follow in that order.
		final List<String> selectionArgs = new ArrayList<>(Arrays.asList(String.valueOf(bookId), type.toCodeString()));

		// LIMIT and OFFSET are passed as selection arguments appended to the where clause
		if (limit != null) {
			noCommentsWherePredicate += " LIMIT ?";
			selectionArgs.add(String.valueOf(limit));

			// An offset is only applied when a limit is also given.
			if (offset != null) {
				noCommentsWherePredicate += " OFFSET ?";
				selectionArgs.add(String.valueOf(offset));
			}
		}


		return queryWithSelection(
				context,
				"book_id=? AND type=?" + noCommentsWherePredicate,
				selectionArgs.toArray(new String[selectionArgs.size()]));
	}

	public static Cursor queryAnnotations(final Context context, final long bookId, final Annotation.Type type, final CommentState commentState, final String query, final long limit, final long offset) {
		// The primitive limit and offset are boxed here and are never null, so both clauses are
		// always added on this path.
		return buildQuery(context, bookId, type, commentState, query, limit, offset);
	}

	public static Annotation fromCursor(final Cursor c) {
		final Annotation annotation = new Annotation();

		// Absent columns fall back to -1 for the ids and null for the text fields; type has no
		// fallback.
		annotation.id = IterableCursor.getLongOrDefault(c, "_id", -1L);
		annotation.bookId = IterableCursor.getLongOrDefault(c, "book_id", -1L);
		annotation.type = Annotation.Type.fromCodeString(IterableCursor.getString(c, "type"));
		annotation.selectedText = IterableCursor.getStringOrDefault(c, "description", null);
		annotation.note = IterableCursor.getStringOrDefault(c, "comment", null);
		annotation.chapter = IterableCursor.getStringOrDefault(c, "position", null);
		annotation.location = IterableCursor.getStringOrDefault(c, "range", null);
		// localId defaults to 0 when unique_attr is absent.
		annotation.localId = IterableCursor.getLongOrDefault(c, "unique_attr", 0L);

		return annotation;
	}

	private static Annotation readAnnotation(final IterableCursor it) {
		// Adapts fromCursor to the IterableCursor that mapFirst passes in.
		return fromCursor(it.getCursor());
	}
}
