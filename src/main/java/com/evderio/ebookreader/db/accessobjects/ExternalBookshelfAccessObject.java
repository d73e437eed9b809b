/*
 * Serves a bookshelf listing to other apps through the external provider authority, reading the
 * BookshelfBooks view and creating no table of its own. query hides unauthorized rows and reads
 * seven columns with DISTINCT. convertToMatrixCursor then renames them to the external names,
 * turns cover paths into FileProvider URIs that the calling app may read, and turns page counts
 * into a 0..1 progress. Change notifications go through the books contract.
 */
package com.evderio.ebookreader.db.accessobjects;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.utils.cpao.SimpleContentProviderAccessObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class ExternalBookshelfAccessObject extends SimpleContentProviderAccessObject
{
	public static final Uri contentUri = Uri.parse("content://com.evderio.ebookreader.external_provider/bookshelf");


	/**
	 * These are the columns read from the view; convertToMatrixCursor finds them by name, not by
	 * position.
	 */
	private static final List<String> columns = Arrays.asList(
			"_id",
			"title",
			"author",
			"cover_path",
			"current_page",
			"total_pages",
			"access_time"
	);

	public ExternalBookshelfAccessObject() {
		super("BookshelfBooks", "bookshelf", "vnd.com.ebooks.ebookreader.cursor.dir/books_bookshelf");
	}

	/**
	 * Output column names, paired by position with the values added per row in
	 * convertToMatrixCursor, so the add order there must follow this array. isAudio has no source
	 * column and is always filled with false.
	 */
	private final static String[] externalColumnNames = new String[]{
			"bookId",
			"bookName",
			"author",
			"coverImageUrl",
			"readProgress",
			"isAudio",
			"lastReadTime"
	};

	@NonNull
	private MatrixCursor convertToMatrixCursor(Context context, Cursor cursor) {
		MatrixCursor matrixCursor = new MatrixCursor(externalColumnNames, cursor.getCount());

		int bookIdIndex = cursor.getColumnIndex("_id");
		int titleIndex = cursor.getColumnIndex("title");
		int authorIndex = cursor.getColumnIndex("author");
		int coverPathIndex = cursor.getColumnIndex("cover_path");
		int currentPageIndex = cursor.getColumnIndex("current_page");
		int totalPagesIndex = cursor.getColumnIndex("total_pages");
		int accessTimeIndex = cursor.getColumnIndex("access_time");

		// Each source row becomes one output row. A null cover path stays null instead of being
		// passed to FileProvider.
		while (cursor.moveToNext()) {
			List<Object> rowColumnValues = new ArrayList<>();
			rowColumnValues.add(cursor.getLong(bookIdIndex));
			rowColumnValues.add(cursor.getString(titleIndex));
			rowColumnValues.add(cursor.getString(authorIndex));
			rowColumnValues.add(cursor.isNull(coverPathIndex) ? null : getFileUri(context, cursor.getString(coverPathIndex)));
			rowColumnValues.add(computeProgress(cursor.getInt(currentPageIndex), cursor.getInt(totalPagesIndex)));
			rowColumnValues.add(false);
			rowColumnValues.add(cursor.getLong(accessTimeIndex));
			matrixCursor.addRow(rowColumnValues);
		}
		cursor.close();
		return matrixCursor;
	}

	// Lets the calling app read the cover file through the FileProvider
	private Uri getFileUri(Context context, String filePath) {
		Uri uri = FileProvider.getUriForFile(
				context,
				"com.evderio.ebookreader.fileprovider",
				new File(filePath)
		);
		// Binder.getCallingUid gives the uid of the app making the incoming provider call, so the
		// read grant goes to that app's package name. This identity holds only while the call is
		// being served.
		context.grantUriPermission(context.getPackageManager().getNameForUid(Binder.getCallingUid()), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return uri;
	}

	/**
	 * Guards the division: a book with total_pages 0 reports 0.0, and page 45 of 180 gives 0.25.
	 */
	private float computeProgress(int currentPage, int totalPages) {
		if (totalPages == 0) {
			return 0.0f;
		}
		return (float) currentPage / totalPages;
	}

	/**
	 * No table is created here; queries read the BookshelfBooks view, which is named in the
	 * constructor.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void notifyChange(ContentResolver contentResolver, Uri contentUri) {
		BooksContract.notifyBooksChanged(contentResolver);
	}

	@Override
	public Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// A non-empty caller selection is wrapped in parentheses and ANDed before the
		// authorization filter. A null or empty selection leaves only that filter.
		String selectionBuilder = (selection == null || selection.isEmpty()) ? "" : ("(" + selection + ") AND ");
		// As in SQLiteQueryBuilder's strict mode, the caller's selection must compile on its own, so it cannot close the parentheses around it
		if (!selectionBuilder.isEmpty()) {
			// Running the selection alone against the view throws if it is malformed, before it is
			// combined. The cursor is closed at once because only compiling it matters.
			getDatabase().rawQuery("SELECT 1 FROM " + getTableName() + " WHERE " + selection, selectionArgs).close();
		}
		// Rows whose authorized is null (no account joined) or positive are kept, and rows with 0
		// or a negative value are hidden.
		selectionBuilder += "(authorized IS NULL OR authorized>0)";
		// DISTINCT over these seven columns collapses the view's per-collection duplicates into
		// one row per book.
		Cursor cursor = getDatabase().query(true, getTableName(), columns.toArray(new String[0]), selectionBuilder, selectionArgs, null, null, sortOrder, null);

		try {
			return convertToMatrixCursor(context, cursor);
		} finally {
			cursor.close();
		}
	}

}
