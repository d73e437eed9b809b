/*
 * Keeps one process-wide entry point to the reader's book library and annotation storage, and
 * scopes book lookups to the login returned by UsersContract.getCurrentUserLogin(). The
 * constructor makes sure that both SQLiteLibrary and EBookReaderSQLiteBooksDatabase exist, so
 * getInstance must run before any other method touches mLibrary. Book records flow through
 * addBook, which refreshes the bookmark flag and then inserts or updates, and readBook picks the
 * current book and starts the reader or shows an error. moveAppDirectory copies legacy files into
 * the storage path and rewrites stored paths, and updateAndReadEpubBook turns legacy notes,
 * bookmarks and highlights into epub3 records on an AsyncTask before marking the book as epub3.
 * The remaining methods hand PDF and epub3 annotation reads and writes to SQLiteLibrary and
 * Epub3SqlHelper, and turn cursors into model lists.
 */
package com.evderio.ebookreader.library;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.content.CursorLoader;

import biz.valnonix.epub3reader.fragments.ProgressDialogFragment;
import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.BookshelfActivity;
import com.evderio.ebookreader.activity.GlobalBroadcastSender;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.converter.EpubToolsConverter;
import com.evderio.ebookreader.utils.Utils;
import com.evderio.ebookreader.utils.UtilsString;
import com.cyneren.ebooks.ebookreader.library.EBookReaderBookmark;
import com.cyneren.ebooks.ebookreader.library.EBookReaderSQLiteBooksDatabase;
import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.jalvator.ebooks.ebookreader.activities.BaseBookActivity;
import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;
import com.jalvator.ebooks.ebookreader.model.PdfAnnotation;
import com.jalvator.ebooks.ebookreader.model.PdfBookmark;
import com.jalvator.ebooks.ebookreader.model.PdfHighlight;
import com.jalvator.ebooks.ebookreader.model.PdfNote;
import com.belnevo.ebookreader.bookmark.EpubBookmark;
import com.belnevo.ebookreader.bookmark.EpubHighlight;
import com.belnevo.ebookreader.bookmark.EpubNote;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

@SuppressWarnings("deprecation")
public class Library implements SQLiteLibrary.SQLiteLibraryCreateListener {
	public static final String LIBRARY_URL = "library.xml";
	public static final String CURRENT_BOOK_ID = "currentBookID";

    /**
     * Appended to the external storage root by moveAppDirectory to find the legacy directory whose
     * contents are moved into getStoragePath.
     */
    private static final String OLD_APP_DIRECTORY = "/eBooks.com";

	/**
	 * Holds the application context rather than the caller's context, so the singleton never keeps
	 * an Activity alive.
	 */
	private final Context mContext;
	/**
	 * Set in the constructor and replaced in onEndCreateSQLiteLibrary; apart from getBookShelf and
	 * getCurrentBookId, the methods dereference it without a null check.
	 */
	private SQLiteLibrary mLibrary;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile Library instance = null;

    /**
     * Double-checked locking: only the first call builds the instance, and the context passed on
     * later calls is ignored.
     */
    public static Library getInstance(Context context) {
        if (instance == null) {
            synchronized (Library.class) {
                if (instance == null)
                    instance = new Library(context);
            }
        }

        return instance;
    }

    /**
     * Reuses the existing SQLiteLibrary singleton or creates it and reads the singleton again; the
     * reader database is created too because isBookHasBookmark, moveAppDirectory and
     * updateAndReadEpubBook call its getInstance directly.
     */
    private Library(Context context) {
		mContext = context.getApplicationContext();

		mLibrary = SQLiteLibrary.getInstance();

		if (mLibrary == null) {
			SQLiteLibrary.create(context);
			mLibrary = SQLiteLibrary.getInstance();
		}

        if (EBookReaderSQLiteBooksDatabase.getInstance() == null) {
            EBookReaderSQLiteBooksDatabase.create(context);
        }
	}

	/**
	 * Returns a new map filled from the current user's books; when mLibrary is null it starts
	 * creation with this object as listener and returns an empty map, and onEndCreateSQLiteLibrary
	 * later stores the new library.
	 */
	@Deprecated
	public synchronized Map<String, EBook> getBookShelf(){
		Map<String, EBook> bookshelf = new HashMap<String, EBook>();
		if (mLibrary == null){
            SQLiteLibrary.create(mContext, (SQLiteLibrary.SQLiteLibraryCreateListener) this);
		} else {
			bookshelf.putAll(mLibrary.loadEBooks(UsersContract.getCurrentUserLogin()));
		}
		return bookshelf;
	}

    /**
     * The value is stored against the current login, not against a login the caller picks.
     */
    public void setARUserID(String ARUserID) {
        mLibrary.setARUserID(UsersContract.getCurrentUserLogin(), ARUserID);
    }

	/**
	 * Insert-or-update keyed by book ID within the current user's books; a null book is ignored.
	 * The bookmark flag is refreshed before writing, so the stored row reflects the annotations
	 * that exist at this moment.
	 */
	public synchronized void addBook(EBook newBook){
		if (newBook != null) {
			// A book whose last open time is 0 has never been opened and is flagged as new; any
			// non-zero time clears the flag.
			newBook.setNewBook(newBook.getLastOpenTime() == 0);
			updateBookInCaseExistBookmark(newBook);

			EBook book = getBookByID(newBook.getID());
			if (book == null) {
				mLibrary.addEBook(mContext, newBook);

			} else {
				mLibrary.updateEBook(mContext, newBook);
			}
		}
	}

	/**
	 * Inserts straight away, skipping addBook's existence check and flag refresh, so the caller
	 * must know the book isn't stored yet.
	 */
	public void addNewBook(EBook newBook) {
    	mLibrary.addEBook(mContext, newBook);
	}

	/**
	 * epub and epub3 books use the generic overload; any other type is cast to PdfBook. A failing
	 * cast or query is caught and only reported through Log.CRASH, which leaves the flag
	 * unchanged.
	 */
	public void updateBookInCaseExistBookmark(EBook newBook) {
    	try {
			if (newBook.getBookType() == BookType.epub || newBook.getBookType() == BookType.epub3) {
				newBook.setExistBookmark(isBookHasBookmark(newBook));
			} else {
				newBook.setExistBookmark(isBookHasBookmark((PdfBook) newBook));
			}
		} catch (Exception e) {
    		Log.CRASH();
		}
	}

    /**
     * True when the legacy reader database holds 'B' records for the book's internal ID, or the
     * epub3 bookmark query returns rows for its library ID; any exception on the way gives false.
     */
    public boolean isBookHasBookmark(EBook book) {
        boolean res = false;
        try {
            long fbBookId = Long.valueOf(book.getInternalFBReaderBookID());
            Cursor cursor = Epub3SqlHelper.queryBookmarks(mLibrary.getDatabase(), book.getID());
            List<EBookReaderBookmark> fbBookmarkList = EBookReaderBookmark.myBookmarks(fbBookId, 'B', true);
            if (fbBookmarkList.size() > 0 || cursor.getCount() > 0) {
                res = true;
            }
            cursor.close();
        } catch (Exception e) {
        }

        return res;
    }

	/**
	 * Prepares cache dir. If hash is null, returns cache dir which is used for reader. If not null, returns
	 * dir for import, based on files content hash.
	 * @param context - context
	 * @param hash - content hash of file if file is to import, otherwise NULL.
	 * @return directory to use.
	 */
	public static File prepareCacheDir(Context context, Integer hash) {
		// A null hash gives <external cache>/reader, and hash 42 gives <external cache>/import/42.
		// An existing directory is deleted first, so each call returns an empty directory;
		// failures to delete or create are swallowed and the File is returned anyway.
		File dir = new File(context.getExternalCacheDir(), hash == null ? "reader" : "import/" + hash.toString());
		if (dir.exists()) {
			try {
				FileUtils.forceDelete(dir);
			}
			catch (IOException e) {
				// ignore
			}
		}

		try {
			FileUtils.forceMkdir(dir);
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		return dir;
	}

	/**
	 * Returns an external files storage if available, otherwise an internal storage.
	 *
	 * @param ctx A context.
	 *
	 * @return File path at which our application is safely able to store all his files.
	 */
    public static File getStoragePath(Context ctx) {
        // External files storage is chosen only when Utils.isSDCardWritable() is true; the result
        // of mkdirs is not checked.
        File path = Utils.isSDCardWritable()
					? ctx.getExternalFilesDir(null)
					: ctx.getFilesDir();

		path.mkdirs();

		// A .nomedia file tells Android's media scanner to skip the directory. A directory of that
		// name is removed first, because createNewFile can't succeed while it is there.
		File noMedia = new File(path, ".nomedia");
		if (noMedia.isDirectory()) {
			noMedia.delete();
		}

		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException e) {
				// silently ignore this
			}
		}

		return path;
    }

	/**
	 * Moves the content of the old application directory to the application storage path
	 * and updates the stored paths in the databases.
	 *
	 * @see Library#getStoragePath(Context)
	 */
    public void moveAppDirectory() {
        // Files are moved before the databases are touched: copy, then delete the old directory,
        // then rewrite paths. Any IOException stops the later steps, so stored paths change only
        // after the old directory was copied and deleted.
        String oldPath = Environment.getExternalStorageDirectory() + OLD_APP_DIRECTORY;
        File oldDir = new File(oldPath);
        File newDir = getStoragePath(mContext);
        String newPath = newDir.getAbsolutePath();

		ELog.v(8455, "[moveAppDirectory] found %s", oldDir == null ? "null" : oldDir.getAbsolutePath());

		try {
			if (oldDir != null) {
				try {
					// getStoragePath has already created a .nomedia in the target, so the legacy
					// one is removed before copying; its absence is ignored.
					FileUtils.forceDelete(new File(oldDir, ".nomedia"));
				} catch (IOException e) {
					// silently ignore
				}

				ELog.v(8455, "[moveAppDirectory] copying directory");
				// Commons IO throws FileNotFoundException when the source directory is missing,
				// and the outer catch treats that as nothing to move.
				FileUtils.copyDirectory(oldDir, newDir);

				ELog.v(8455, "[moveAppDirectory] deleting old directory");
				FileUtils.forceDelete(oldDir);

				ELog.v(8455, "[moveAppDirectory] updating databases (from %s to %s)", oldPath, newPath);
				// In each column array the first entry is the row ID column and the rest are path
				// columns: path and cover in ebooks_general, name in Files.
				updatePathInDb(mLibrary.myDatabase, "ebooks_general", new String[] { "ebook_id", "path", "cover" }, oldPath, newPath);
				updatePathInDb(EBookReaderSQLiteBooksDatabase.getInstance().getDatabase(), "Files", new String[] { "file_id", "name" }, oldPath, newPath);
			}
		}
		catch (FileNotFoundException e) {
			// no action required
		}
		catch (IOException e) {
			e.printStackTrace();
		}

		ELog.v(8455, "[moveAppDirectory] finished");
    }

    /**
     * Selects rows in which any path column contains oldPath, replaces oldPath in those columns
     * and writes each row back by its ID. With fewer than two columns there is no path column, so
     * it returns without querying.
     */
    private void updatePathInDb(SQLiteDatabase myDatabase, String tableName, String[] columnNames, String oldPath, String newPath) {
        if (columnNames.length < 2) {
            return;
        }

		StringBuilder where = new StringBuilder();
		String[] selectionArgs = new String[columnNames.length - 1];
		boolean isFirst = true;
		// For columns {id, path, cover} this builds "path LIKE ? OR cover LIKE ?" with one
		// argument per path column, so selectionArgs is one shorter than columnNames.
		for (int i = 1; i < columnNames.length; i++) {
			String columnName = columnNames[i];

			if (!isFirst) {
				where.append(" OR ");
			}
			isFirst = false;

			where.append(columnName);
			where.append(" LIKE ?");
			// Wrapping in % matches oldPath anywhere in the value: oldPath "/x/eBooks.com" gives
			// the argument "%/x/eBooks.com%".
			selectionArgs[i - 1] = "%" + oldPath + "%";
		}

		String selection = where.toString();
        int[] columnIndices = new int[columnNames.length];
        Cursor cursor = myDatabase.query(tableName, columnNames, selection, selectionArgs, null, null, null);

        // Index 0 holds the ID column and is read for the WHERE clause of the update.
        for (int i = 0; i < columnNames.length; i++) {
			String columnName = columnNames[i];
			columnIndices[i] = cursor.getColumnIndex(columnName);
        }

        ELog.v(8455, "[moveAppDirectory] update %d records in db", cursor.getCount());

		while(cursor.moveToNext()) {
			ContentValues values = new ContentValues();

			for (int i = 1; i < columnNames.length; i++) {
				String columnName = columnNames[i];
				String old = cursor.getString(columnIndices[i]);

				// A null column is left out of the ContentValues, so the update leaves it
				// unchanged.
				if (old == null) {
					continue;
				}

				// String.replace swaps every occurrence: "/x/eBooks.com/a.epub" with newPath
				// "/y/files" becomes "/y/files/a.epub".
				values.put(columnName, old.replace(oldPath, newPath));
			}

			String idColumn = columnNames[0];
			long id = cursor.getLong(columnIndices[0]);

			// Each matched row is updated on its own, matched by its ID passed as a string
			// argument.
			myDatabase.update(tableName, values, idColumn + "=?", new String[] { String.valueOf(id) });
		}
		cursor.close();
    }

    /**
     * Returns -1 while mLibrary is null; otherwise whatever SQLiteLibrary stores as current for
     * the current login.
     */
    public long getCurrentBookId() {
		long id = -1;
		String login = UsersContract.getCurrentUserLogin();

		if (mLibrary != null) {
			id = mLibrary.getCurrentEBookID(login);
		}

		return id;
    }

	/**
	 * String form of getCurrentBookId, for example "-1" when no book is current; readBook compares
	 * it with the requested ID.
	 */
	public String getCurrentBookID() {
		return String.valueOf(getCurrentBookId());
	}

	public synchronized CursorLoader getFastCurrentBookLoader() {
		String login = UsersContract.getCurrentUserLogin();
		// The login is read at call time, so the loader is tied to whichever user is logged in
		// now.
		CursorLoader loader = mLibrary.getCurrentBookLoader(mContext, login);
		return loader;
	}

	public synchronized EBook getCurrentBook(){
		return getBookByID(getCurrentBookID());
	}

	/**
	 * A null book gives false without touching storage.
	 */
	public boolean setCurrentBook(EBook book) {
		return book != null && setCurrentBook(book.getID());
	}

	/**
	 * The current ID is stored only if the book exists for the current login; the ID is parsed as
	 * a long only after that lookup succeeds.
	 */
	public boolean setCurrentBook(String bookID){
		boolean found = false;
		EBook book = getBookByID(bookID);
		if (book != null) {
			found = true;
			String login = UsersContract.getCurrentUserLogin();
			mLibrary.setCurrentEBookID(Long.valueOf(bookID), login);
		}
		return found;
	}

	public synchronized void resetCurrentBook(){
		String login = UsersContract.getCurrentUserLogin();
		// -1 is the same "no current book" value that getCurrentBookId returns when no library is
		// available.
		mLibrary.setCurrentEBookID(-1L, login);
	}

	public synchronized EBook getBookByID(String bookID) {
		String login = UsersContract.getCurrentUserLogin();
		// The lookup is scoped to the current login, so an ID stored under another user returns
		// null.
		return mLibrary.getBookByID(login, bookID);
	}

	public boolean isExist(String bookID) {
		EBook ebook = getBookByID(bookID);
		// A stored record counts only if it is also marked as downloaded.
		return ebook != null && ebook.isDownloaded();
	}

	public boolean isExistByFilePath(String bookPath) {
		String login = UsersContract.getCurrentUserLogin();
		return mLibrary.isEBookExist(login, bookPath);
	}

	public synchronized EBook getBookByPath(String bookPath) {
		String login = UsersContract.getCurrentUserLogin();
		return mLibrary.GetEBookByPath(login, bookPath);
	}

	public void setCurrentBookReadedPage(String strPage) {
		EBook currBook = getCurrentBook();
		// The page is written through updateBook, so it goes through addBook's flag refresh and
		// upsert.
		currBook.setCurrentPage(strPage);
		updateBook(currBook);
	}

	public void updateBook(EBook currBook) {
		// Same as addBook: inserts when the ID is unknown, otherwise updates.
		addBook(currBook);
	}

	public void updateBookVisibleState(EBook Book) {
		mLibrary.updateBookVisible(mContext, Book);
	}

	/**
	 * The book opens only if its record exists and its file is on disk. The read count goes up
	 * first, then the current book is switched if needed, then the reader is launched through the
	 * bookshelf activity, directly when the caller already is one.
	 */
	public void readBook(String bookID, Activity parentActivity)  {
		boolean isFromBookshelf = parentActivity instanceof BookshelfActivity;
		EBook book = getBookByID(bookID);
		if (book != null && new File(book.getPath()).exists()) {
            long newBookFileID = Long.valueOf(book.getID());
            // The read count is credited to the login that SQLiteLibrary reports for this book ID,
            // not to the current login.
            BooksContract.increaseBookReadsCount(parentActivity, newBookFileID, SQLiteLibrary.getLogin(newBookFileID));

            // Switching is skipped when the book is already current, which saves a repeated lookup
            // and write.
            if (!getCurrentBookID().equals(bookID)) {
                setCurrentBook(book);
            }
            BaseBookActivity.enableGuide(mContext);
			GlobalBroadcastSender.finishReader(parentActivity);
			if (!isFromBookshelf) {
				BookShelfLauncher.startAndShowReader(parentActivity, newBookFileID);
			} else {
				BookshelfActivity parent = (BookshelfActivity) parentActivity;
				parent.launchReader(newBookFileID);
			}
		} else {
			if (!isFromBookshelf) {
				// A caller that isn't the bookshelf finishes itself, and the bookshelf is started
				// to show the BOOK_WONT_OPEN error.
				parentActivity.finish();
				BookShelfLauncher.startAndShowError(parentActivity, ErrorMsgManager.ErrorType.BOOK_WONT_OPEN);
			} else {
				BookshelfActivity parent = (BookshelfActivity) parentActivity;
				parent.showErrorFragmentDialog(ErrorMsgManager.ErrorType.BOOK_WONT_OPEN);
			}

			// An imported book that failed to open (its record exists, so its file is missing) is
			// deleted from the library.
			if (book != null && book.getSourceType() == BooksContract.BookSourceType.IMPORTED) {
				BooksContract.deleteBook(parentActivity, Long.valueOf(book.getID()), BooksContract.BookSourceType.IMPORTED);
			}
		}
	}

	/**
	 * Moves a legacy book's notes, bookmarks and highlights to epub3 storage, then marks the book
	 * as epub3 and runs finished. PDFs run finished straight away; when there is no legacy ID or
	 * no tools, the type is switched at once. Otherwise the work runs in the background behind a
	 * progress dialog shown on fm.
	 */
	public void updateAndReadEpubBook(EBook bookBeforeUpdating, FragmentManager fm, Runnable finished){
		if (bookBeforeUpdating.getBookType() == BookType.pdf)	{
			if (finished != null) {
                finished.run();
            }
			return;
		}
		long newBookFileID = Long.valueOf(bookBeforeUpdating.getID());
		long oldBookFileID = Long.valueOf(bookBeforeUpdating.getInternalFBReaderBookID());
		// An internal ID of 0 or less means no legacy reader record, so there is nothing to
		// convert.
		if (oldBookFileID <= 0) {
			bookBeforeUpdating.setBookType(BookType.epub3);
			mLibrary.updateBookType(newBookFileID, BookType.epub3);
			if (finished != null) {
                finished.run();
            }
			return;
		}

		EBookReaderSQLiteBooksDatabase library = EBookReaderSQLiteBooksDatabase.getInstance();
		// Tools are loaded for both IDs and the current login; an empty list means nothing to
		// convert.
		List<EpubToolsConverter.NonConvertedEpubTool> toolsList = library.loadTools(newBookFileID, oldBookFileID, UsersContract.getCurrentUserLogin());

		if (toolsList.size() <= 0) {
			bookBeforeUpdating.setBookType(BookType.epub3);
			mLibrary.updateBookType(newBookFileID, BookType.epub3);
			if (finished != null) {
                finished.run();
            }
			return;
		}

        final ProgressDialogFragment dlg = new ProgressDialogFragment.Builder().setMessage(R.string.book_tools_update).build();

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                dlg.show(fm);
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    long startTime = new Date().getTime();

                    // The converter reads the book file to turn legacy paragraph and word
                    // positions into spine index and percent.
                    EpubToolsConverter converter = new EpubToolsConverter(bookBeforeUpdating.getPath());
                    ELog.v(8455, "Converting %d tools... [%d ms]", toolsList.size(), new Date().getTime() - startTime);
                    // Tool types 'N', 'B' and 'H' are handled; any other type is skipped. A null
                    // conversion result means the position could not be mapped, and that tool is
                    // dropped.
                    for (EpubToolsConverter.NonConvertedEpubTool tool : toolsList) {
                        final Date toolDate = new Date(tool.time);
                        switch (tool.type) {
                            case 'N': {
                                EpubToolsConverter.ConvertedEpubNote convertNote = converter.convertNote(tool.startParagraph, tool.startWord);
                                if (convertNote != null) {
                                    // The -1 first argument isn't used by addEpub3Note, which
                                    // stores only book ID, spine position, text and time.
                                    EpubNote newTool = new EpubNote(-1, newBookFileID,
                                            convertNote.spineIndex, convertNote.spinePercent,
                                            UtilsString.decodeFromCp1252(tool.text.getBytes()),
                                            toolDate);
                                    addEpub3Note(newTool);
                                }
                                ELog.v(9999312, "%s", convertNote == null ? "null" : convertNote);
                                break;
                            }
                            case 'B': {
                                EpubToolsConverter.ConvertedEpubBookmark convertBookmark = converter.convertBookmark(tool.startParagraph, tool.startWord);
                                if (convertBookmark != null) {
                                    // A bookmark's text is its creation time formatted as
                                    // "yyyy/MM/dd, HH:mm", not the legacy tool text.
                                    EpubBookmark newTool = new EpubBookmark(-1, newBookFileID,
                                            convertBookmark.spineIndex, convertBookmark.spinePercent,
                                            UtilsString.convertDateToString(toolDate, "yyyy/MM/dd, HH:mm"),
                                            toolDate);
                                    addEpub3Bookmark(newTool);
                                }
                                ELog.v(9999311, "%s", convertBookmark == null ? "null" : convertBookmark);
                                break;
                            }
                            case 'H': {
                                EpubToolsConverter.ConvertedEpubHighlight convertHighlight = converter.convertHighlight(tool.startParagraph, tool.startWord, tool.endParagraph, tool.endWord);
                                if (convertHighlight != null) {
                                    EpubHighlight newTool = new EpubHighlight(-1, newBookFileID,
                                        convertHighlight.spinePercent, UtilsString.decodeFromCp1252(tool.text.getBytes()),
                                        toolDate,
                                        convertHighlight.spineIndex,
                                        convertHighlight.startNode, convertHighlight.startChar,
                                        convertHighlight.endNode, convertHighlight.endChar);
                                    addEpub3Highlight(newTool);
                                }
                                ELog.v(9999313, "%s", convertHighlight == null ? "null" : convertHighlight);
                                break;
                            }
                        }
                    }
                    ELog.v(9999310, "Tools conversion finished.");
                }
                catch (Exception e) {
                    ELog.v(9999310, "Converter error.");
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                try {
                    dlg.dismiss();
                }
                catch (Exception e) {
                    // ignore
                }

                // Runs on the UI thread after the background step even if it threw, so the book is
                // marked epub3 in every case that reaches this point.
                bookBeforeUpdating.setBookType(BookType.epub3);
                mLibrary.updateBookType(newBookFileID, BookType.epub3);

                if (finished != null) {
                    finished.run();
                }
            }
        }.execute();
	}


	@Override
	public synchronized void onEndCreateSQLiteLibrary() {
		mLibrary = SQLiteLibrary.getInstance();
	}

	// ================ SQLite library API

    public static boolean isBookExternal(EBook openedBook) {
        boolean res;
        try {
            long newBookFileID = Long.valueOf(openedBook.getID());
            res = newBookFileID > 0 ? false : true;
        } catch (Exception e) {
            res = true;
        }

	    return res;
    }

	public long getRecordIdByArId(long arId) {
		// Passes on SQLiteLibrary's result; -1 stays -1.
		long id = mLibrary.getRecordIdByArId(arId);
		if (id == -1) {
			id = -1;
		}
		return id;
	}

	public void deleteRecord(IAnnotation deletingRecord) {
		mLibrary.deleteMark(deletingRecord);
	}

	public void updateZoom(EBook book, float zoom) {
		mLibrary.updateZoom(book.getID(), zoom);
	}

	/**
	 * Size of the array from getLastOpenedPageNumberBookId, and its positions: page number, then
	 * horizontal and vertical percent.
	 */
	public static final int LAST_OPEN_PAGE_PARAMETERS_COUNT = 3;
	public static final int OPEN_PAGE_NUMBER = 0;
	public static final int OPEN_PAGE_PERCENT_X = 1;
	public static final int OPEN_PAGE_PERCENT_Y = 2;


	public void updateCurrentOpenPage(PdfBook book, int openPageNumber, int openPagePercentX, int openPagePercentY) {
		updateCurrentOpenPage(Long.valueOf(book.getID()), openPageNumber, openPagePercentX, openPagePercentY);
	}

	public void updateCurrentOpenPage(long bookId, int openPageNumber, int openPagePercentX, int openPagePercentY) {
		mLibrary.updateCurrentOpenPage(String.valueOf(bookId), openPageNumber, openPagePercentX, openPagePercentY);
	}

	/**
	 * Reads the zoom from the first PDF settings row, or returns 1f when there is no row.
	 */
	public float getZoomByBookId(String eBookId) {
		Cursor cursor = mLibrary.queryPdfSettings(eBookId);
		float zoom = 1f;
		if (cursor.moveToFirst()) {
			zoom = cursor.getFloat(cursor.getColumnIndex("zoom"));
		}

		cursor.close();
		return zoom;
	}

	/**
	 * Returns [page, percentX, percentY] from the first settings row, or {0, 0, 0} when there is
	 * none.
	 */
	public int[] getLastOpenedPageNumberBookId(String eBookId) {
		Cursor cursor = mLibrary.queryPdfSettings(eBookId);
		int[] openPageData = new int[LAST_OPEN_PAGE_PARAMETERS_COUNT];
		if (cursor.moveToFirst()) {
			openPageData[OPEN_PAGE_NUMBER] = cursor.getInt(cursor.getColumnIndex("open_page_number"));
			openPageData[OPEN_PAGE_PERCENT_X] = cursor.getInt(cursor.getColumnIndex("open_page_percent_x"));
			openPageData[OPEN_PAGE_PERCENT_Y] = cursor.getInt(cursor.getColumnIndex("open_page_percent_y"));
		}

		cursor.close();
		return openPageData;
	}

	public PdfBookmark getPageBookmark(EBook book, int pageNumber) {
		return mLibrary.getPageBookMark(book.getID(), pageNumber);
	}

	public void updateBookMarkByPage(PdfBookmark pdfBookmark, int pageNumber){
		mLibrary.addBookmark(String.valueOf(pdfBookmark.getBookId()), pageNumber, pdfBookmark.getText(), pdfBookmark.getTime(3).getTime());
	}

	public void addHighLight(PdfHighlight highlight) {
		// The new record's ID is written back into the highlight, narrowed from long to int.
		long newRecordId = mLibrary.addHighlight(String.valueOf(highlight.getBookId()), highlight.getPage(), highlight.getCharacter(), highlight.getEndPage(), highlight.getEndCharacter(), highlight.getText(), highlight.getTime(3).getTime());
		highlight.setId((int)newRecordId);
	}

	public void update(PdfHighlight Highlight) {
		mLibrary.updateHighlightItem(Highlight.getId(), String.valueOf(Highlight.getBookId()), Highlight.getPage(), Highlight.getCharacter(), Highlight.getEndPage(), Highlight.getEndCharacter(), Highlight.getText(), Highlight.getTime(3).getTime());
	}

	/**
	 * Builds one PdfHighlight per row in cursor order; an empty cursor gives an empty, never null,
	 * list. The cursor is closed before returning.
	 */
	public List<PdfHighlight> getHighLightItemsByBook(EBook book) {
		Cursor cursor = mLibrary.queryHighlightsByBookId(book.getID());

		List<PdfHighlight> highlightItems;
		if (cursor.moveToFirst()) {

            int recordIdIndex = cursor.getColumnIndex("record_id");
            int bookIdIndex = cursor.getColumnIndex("ebook_id");
            int pageIndex = cursor.getColumnIndex("page_number");
            int charIndex = cursor.getColumnIndex("start_char_index");
            int endPageIndex = cursor.getColumnIndex("end_page_number");
            int endCharIndex = cursor.getColumnIndex("end_char_index");
            int textIndex = cursor.getColumnIndex("note_text");
            int timeIndex = cursor.getColumnIndex("time");

			int count = cursor.getCount();
			highlightItems = new ArrayList<PdfHighlight>(count);
			// Walks the rows after moveToFirst until isAfterLast, so the first row is read before
			// the first moveToNext.
			while (!cursor.isAfterLast()) {
				PdfHighlight highlightItem = new PdfHighlight(cursor.getInt(recordIdIndex), cursor.getLong(bookIdIndex), cursor.getInt(pageIndex), cursor.getInt(charIndex), cursor.getInt(endPageIndex), cursor.getInt(endCharIndex), cursor.getString(textIndex), new Date(cursor.getLong(timeIndex)));
				highlightItems.add(highlightItem);
				cursor.moveToNext();
			}
		} else {
			highlightItems = new ArrayList<PdfHighlight>();
		}
		cursor.close();
		return highlightItems;
	}

	/**
	 * PDF overload: true when the bookmark query for the book ID returns any row.
	 */
	public boolean isBookHasBookmark(PdfBook book) {
		Cursor cursor = mLibrary.queryBookmarksByBookId(book.getID());
		boolean hasBookmark = cursor.getCount() > 0;
		cursor.close();
		return hasBookmark;
	}

	/**
	 * Each row becomes a bookmark through PdfBookmark.createFromCursor; no rows give an empty
	 * list.
	 */
	public List<PdfBookmark> getBookmarkByBookAndPageNumber(EBook book, int pageNumber) {
		Cursor cursor = mLibrary.queryBookmarksByBookIdAndPageNumber(book.getID(), pageNumber);

		List<PdfBookmark> bookmarks;
		if (cursor.moveToFirst()) {
			int count = cursor.getCount();
			bookmarks = new ArrayList<PdfBookmark>(count);
			while (!cursor.isAfterLast()) {
				PdfBookmark bookmark = PdfBookmark.createFromCursor(cursor);
				bookmarks.add(bookmark);
				cursor.moveToNext();
			}
		} else {
			bookmarks = new ArrayList<PdfBookmark>();
		}

		cursor.close();
		return bookmarks;
	}

	public void addNote(PdfNote pdfNote, int pageNumber) {
		mLibrary.addNote(String.valueOf(pdfNote.getBookId()), pageNumber, pdfNote.getText(), pdfNote.getTime(3).getTime());
	}

	public void update(PdfNote Note) {
		// Only the text and time are updated; the note's page stays as stored.
		mLibrary.updateNote(Note.getId(), Note.getText(), Note.getTime(3).getTime());
	}

	/**
	 * Returns the notes on one page in cursor order, or an empty list.
	 */
	public List<PdfNote> getNotesByBookAndPageNumber(EBook book, int pageNumber) {
		Cursor cursor = mLibrary.queryNotesByBookIdAndPageNumber(book.getID(), pageNumber);

		List<PdfNote> notes;
		if (cursor.moveToFirst()) {
            int recordIdIndex = cursor.getColumnIndex("record_id");
            int bookIdIndex = cursor.getColumnIndex("ebook_id");
            int pageIndex = cursor.getColumnIndex("page_number");
            int textIndex = cursor.getColumnIndex("note_text");
            int timeIndex = cursor.getColumnIndex("time");

			int count = cursor.getCount();
			notes = new ArrayList<PdfNote>(count);
			while (!cursor.isAfterLast()) {
				PdfNote note = new PdfNote(cursor.getInt(recordIdIndex), cursor.getLong(bookIdIndex), cursor.getInt(pageIndex), cursor.getString(textIndex), new Date(cursor.getLong(timeIndex)));
				notes.add(note);
				cursor.moveToNext();
			}
		} else {
			notes = new ArrayList<PdfNote>();
		}

		cursor.close();
		return notes;
	}

	/**
	 * Reads highlights, bookmarks and notes from one query and picks the model from the first
	 * character of record_type; rows with any other type are skipped.
	 */
	public List<PdfAnnotation> getAllPdfRecordsByBook(EBook book) {
		Cursor cursor = mLibrary.queryAllRecordsByBookId(book.getID());

		List<PdfAnnotation> records;
		if (cursor.moveToFirst()) {

            int recordIdIndex = cursor.getColumnIndex("record_id");
            int bookIdIndex = cursor.getColumnIndex("ebook_id");
            int pageIndex = cursor.getColumnIndex("page_number");
            int charIndex = cursor.getColumnIndex("start_char_index");
            int endPageIndex = cursor.getColumnIndex("end_page_number");
            int endCharIndex = cursor.getColumnIndex("end_char_index");
            int textIndex = cursor.getColumnIndex("note_text");
            int timeIndex = cursor.getColumnIndex("time");
            int recordTypeFieldIndex = cursor.getColumnIndex("record_type");

			int count = cursor.getCount();
			records = new ArrayList<PdfAnnotation>(count);
			while (!cursor.isAfterLast()) {
				char recordType = cursor.getString(recordTypeFieldIndex).charAt(0);
				PdfAnnotation record;
				switch (recordType){
					case 'H':
						record = new PdfHighlight(cursor.getInt(recordIdIndex), cursor.getLong(bookIdIndex), cursor.getInt(pageIndex), cursor.getInt(charIndex), cursor.getInt(endPageIndex), cursor.getInt(endCharIndex), cursor.getString(textIndex), new Date(cursor.getLong(timeIndex)));
						break;

					case 'B':
						record = new PdfBookmark(cursor.getInt(recordIdIndex), cursor.getLong(bookIdIndex), cursor.getInt(pageIndex), cursor.getString(textIndex), new Date(cursor.getLong(timeIndex)));
						break;

					case 'N':
						record = new PdfNote(cursor.getInt(recordIdIndex), cursor.getLong(bookIdIndex), cursor.getInt(pageIndex), cursor.getString(textIndex), new Date(cursor.getLong(timeIndex)));
						break;

					default:
						record = null;
				}

				if (record != null) {
					records.add(record);
				}

				cursor.moveToNext();
			}
		} else {
			records = new ArrayList<PdfAnnotation>();
		}

		cursor.close();
		return records;
	}

	/**
	 * A null record is ignored; otherwise the epub3 mark is deleted by its ID.
	 */
	public void deleteEpub3(IAnnotation deletingRecord) {
		if (deletingRecord != null) {
			Epub3SqlHelper.deleteMark(mLibrary.getDatabase(), String.valueOf(deletingRecord.getId()));
		}
	}

	public void deleteEpub3(long recordId) {
		Epub3SqlHelper.deleteMark(mLibrary.getDatabase(), String.valueOf(recordId));
	}

	/**
	 * Lists are joined in this order: notes, then bookmarks, then highlights, with no sorting
	 * across types.
	 */
	public List<EpubAnnotation> getEpub3AllIBookmarks(String bookId) {
		List<EpubAnnotation> outMarks = new ArrayList<EpubAnnotation>();
		outMarks.addAll(getEpub3Notes(bookId));
		outMarks.addAll(getEpub3Bookmarks(bookId));
		outMarks.addAll(getEpub3Highlights(bookId));

		return outMarks;
	}

	/**
	 * A null or non-positive time is replaced by the current time, so a note dated 0 is stored
	 * with the moment it was added. The note's own ID isn't passed on.
	 */
	public void addEpub3Note(EpubNote note) {
		if (note != null) {
			long time;
			Date timeDate = note.getTime();
			if (timeDate == null) {
                time = 0;
			} else {
                time = timeDate.getTime();
            }
			if (time <= 0) {
                time = System.currentTimeMillis();
            }

			Epub3SqlHelper.addNote(mLibrary.getDatabase(), String.valueOf(note.getBookId()), note.getSpineIndex(), note.getSpinePercent(), note.getText(), time);
		}
	}

	public void updateEpub3Note(EpubNote note) {
		if (note != null) {
			// The stored time becomes the moment of the edit, not the note's own time.
			Epub3SqlHelper.updateNote(mLibrary.getDatabase(), note.getId(), note.getText(), System.currentTimeMillis());
		}
	}

	public List<EpubAnnotation> getEpub3Notes(String bookId) {
		Cursor cursor = Epub3SqlHelper.queryNotes(mLibrary.getDatabase(), bookId);
		return Epub3SqlHelper.createNotesListFromCursor(cursor);
	}

	public List<EpubAnnotation> getEpub3Notes(String bookId, int spineIndex, int startProgress, int endProgress) {
		Cursor cursor = Epub3SqlHelper.queryNotes(mLibrary.getDatabase(), bookId, spineIndex, startProgress, endProgress);
		return Epub3SqlHelper.createNotesListFromCursor(cursor);
	}

	/**
	 * Same time fallback as addEpub3Note: a null or non-positive time becomes the current time.
	 */
	public void addEpub3Bookmark(EpubBookmark bookmark) {
		if (bookmark != null) {
			long time;
			Date timeDate = bookmark.getTime();
			if (timeDate == null) {
                time = 0;
			} else {
                time = timeDate.getTime();
            }
			if (time <= 0) {
                time = System.currentTimeMillis();
            }

			Epub3SqlHelper.addBookmark(mLibrary.getDatabase(), String.valueOf(bookmark.getBookId()), bookmark.getSpineIndex(), bookmark.getSpinePercent(), bookmark.getText(), time);
		}
	}

	public void updateEpub3Bookmark(EpubBookmark bookmark) {
		if (bookmark != null) {
			// Updates only the text and stamps the current time.
			Epub3SqlHelper.updateBookmark(mLibrary.getDatabase(), bookmark.getId(), bookmark.getText(), System.currentTimeMillis());
		}
	}

	public void deleteBookmarks(String bookId, int currentSpine, int startPos, int endPos) {
		// Removes the bookmarks of one book inside one spine item between startPos and endPos, as
		// Epub3SqlHelper reads that range.
		Epub3SqlHelper.deleteBookmarks(mLibrary.getDatabase(), bookId, currentSpine, startPos, endPos);
	}

	public List<EpubAnnotation> getEpub3Bookmarks(String bookId) {
		Cursor cursor = Epub3SqlHelper.queryBookmarks(mLibrary.getDatabase(), bookId);
		return Epub3SqlHelper.createBookmarksListFromCursor(cursor);
	}

    /**
     * Limits the query to one spine item and a progress range.
     */
    public List<EpubAnnotation> getEpub3Bookmarks(String bookId, int spineIndex, int startProgress, int endProgress) {
        Cursor cursor = Epub3SqlHelper.queryBookmarks(mLibrary.getDatabase(), bookId, spineIndex, startProgress, endProgress);
        return Epub3SqlHelper.createBookmarksListFromCursor(cursor);
    }

	/**
	 * Same time fallback as the other epub3 adds; the highlight's start and end node and character
	 * positions are stored with it.
	 */
	public void addEpub3Highlight(EpubHighlight highlight) {
		if (highlight != null) {
			long time;
			Date timeDate = highlight.getTime();
			if (timeDate == null) {
                time = 0;
			} else {
                time = timeDate.getTime();
            }
			if (time <= 0) {
                time = System.currentTimeMillis();
            }
			Epub3SqlHelper.addHighlight(mLibrary.getDatabase(), String.valueOf(highlight.getBookId()), highlight.getSpinePercent(), highlight.getText(), time,
					highlight.getSpineIndex(), highlight.getStartNodeNum(), highlight.getStartPos(), highlight.getEndNodeNum(), highlight.getEndPos());
		}
	}

	public void updateEpub3Highlight(EpubHighlight hl) {
		if (hl != null) {
			// Rewrites position, text and range and stamps the current time.
			Epub3SqlHelper.updateHighlight(mLibrary.getDatabase(), hl.getId(), hl.getSpinePercent(), hl.getText(), System.currentTimeMillis(), hl.getSpineIndex(), hl.getStartNodeNum(), hl.getStartPos(), hl.getEndNodeNum(), hl.getEndPos());
		}
	}

	public List<EpubAnnotation> getEpub3Highlights(String bookId) {
		Cursor cursor = Epub3SqlHelper.queryHighlights(mLibrary.getDatabase(), bookId);
		return Epub3SqlHelper.createHighlightListFromCursor(cursor);
	}

	/**
	 * Limits the query to one spine item.
	 */
	public List<EpubAnnotation> getEpub3Highlights(String bookId, int spineIndex) {
		Cursor cursor = Epub3SqlHelper.queryHighlights(mLibrary.getDatabase(), bookId, spineIndex);
		return Epub3SqlHelper.createHighlightListFromCursor(cursor);
	}

	/**
	 * The caller passes the login explicitly here, unlike the book lookups that read the current
	 * login.
	 */
	public void addBackAction(long bookId, String login, TextCursor position, int scrollProgress, String linkText, boolean isManualScroll) {
		mLibrary.addBackAction(bookId, login, position, scrollProgress, linkText, isManualScroll);
	}

    public List<SQLiteLibrary.BackAction> getBackActions(long epublMarkBookID, String currentUserLogin) {
		return mLibrary.getBackActions(epublMarkBookID, currentUserLogin);
    }

    public void updateBackActionProgress(long epublMarkBookID, String currentUserLogin, int totalPages) {
        mLibrary.updateBackActionProgress(epublMarkBookID, currentUserLogin, totalPages);
    }
}
