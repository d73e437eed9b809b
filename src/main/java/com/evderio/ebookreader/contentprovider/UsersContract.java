/*
 * Stores and reads per-user reader state (current book, current collection, two external user ids
 * and the sort mode) as rows of the users table, reached through a content resolver at CONTENT_URI
 * and keyed by login. The active login itself is kept separately in application preferences.
 * getCurrentUser first reads that login, then queries the matching row and maps it with
 * fromCursor. Rows are added by create and removed by delete. The setters update single columns by
 * login, and getCurrentUser uses them to write back repaired values for a missing collection or an
 * absent sort mode.
 */
package com.evderio.ebookreader.contentprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.activity.SortByInterface.SortByType;

//=============================================================================================================================
public class UsersContract
//=============================================================================================================================
{
	/**
	 * Login that getCurrentUserLogin returns when no login is stored in preferences; isUserFree
	 * compares the active login against it.
	 */
	public static final String LOGIN_FREE = "FreeUserLoginWithoutAccount";
	public static final String LOGIN_IMPORTED = "@imported";
	/**
	 * Preferences key under which the active login is kept; it is not a column of the users table.
	 */
	private static final String PREFS_LOGIN = "PREFS_LOGIN";

	//=========================================================================================================================
	public interface Columns extends BaseColumns
	//=========================================================================================================================
	{
		String LOGIN = "login";

		String CURRENT_BOOK = "current_ebook_id";
		String CURRENT_COLLECTION = "current_ecollection_id";
		String USERID_EBOOKSCOM = "ebooks_com_user_id";
		String USERID_AMIGO = "amigo_reader_user_id";
		String SORTING_MODE = "last_sorting_state";
	}

	public static final String TABLE_USERS = "users";

	/**
	 * Same URI as UsersAccessObject, so every query, insert, update and delete in this class goes
	 * to that one provider address.
	 */
	public static final Uri CONTENT_URI = UsersAccessObject.CONTENT_URI;

	//=========================================================================================================================
	public static class User
	//=========================================================================================================================
	{
		public String login = null;
		public long bookId;
		public long collectionId;
		public long userIdEbooksCom;
		public long userIdAmigo;
		public SortByType sortingMode;

		/**
		 * Sets bookId to -1, while the no-argument constructor leaves it at 0; both leave
		 * sortingMode null until a row is read.
		 */
		public User(String login)
		{
			this.login = login;
			bookId = -1;
		}

		/**
		 * Reads the active login from preferences; when fromCursor builds a user, this value is
		 * then overwritten by the row's own login.
		 */
		public User()
		{
			login = getCurrentUserLogin();
		}
	}

	/**
	 * Columns that getCurrentUser asks for. LOGIN must stay in the list, because fromCursor
	 * returns null when the cursor has no login column.
	 */
	private static final String[] PROJECTION = new String[]
	{
		UsersContract.Columns.LOGIN,
		UsersContract.Columns.CURRENT_BOOK,
		UsersContract.Columns.CURRENT_COLLECTION,
		UsersContract.Columns.USERID_EBOOKSCOM,
		UsersContract.Columns.USERID_AMIGO,
		UsersContract.Columns.SORTING_MODE,
	};

	//=========================================================================================================================
	public static User fromCursor(Cursor cursor)
	//=========================================================================================================================
	{
		// Reads the row the cursor is already on, so the caller must position it first; the result
		// stays null when the cursor lacks the login column.
		User user = null;

		int indexLogin = cursor.getColumnIndex(Columns.LOGIN);

		if (indexLogin >= 0)
		{
			user = new User();

			int indexCurrentEBook = cursor.getColumnIndex(Columns.CURRENT_BOOK);
			int indexCurrentECollection = cursor.getColumnIndex(Columns.CURRENT_COLLECTION);
			int indexUserIdEbooksCom = cursor.getColumnIndex(Columns.USERID_EBOOKSCOM);
			int indexUserIdAmigo = cursor.getColumnIndex(Columns.USERID_AMIGO);
			int indexSortingMode = cursor.getColumnIndex(Columns.SORTING_MODE);

			user.login = cursor.getString(indexLogin);

			// Each optional column is read only if the cursor has it; a missing one leaves the
			// field at its default, which is 0 for the ids and null for sortingMode.
			if (indexCurrentEBook >= 0)
			{
				user.bookId = cursor.getLong(indexCurrentEBook);
			}

			if (indexCurrentECollection >= 0)
			{
				user.collectionId = cursor.getLong(indexCurrentECollection);
			}

			if (indexUserIdEbooksCom >= 0)
			{
				user.userIdEbooksCom = cursor.getLong(indexUserIdEbooksCom);
			}

			if (indexUserIdAmigo >= 0)
			{
				user.userIdAmigo = cursor.getLong(indexUserIdAmigo);
			}

			if (indexSortingMode >= 0)
			{
				// The sort mode is stored as an integer id and mapped back through SortByType;
				// getCurrentUser treats a null result here as unset.
				int sortingModeId = cursor.getInt(indexSortingMode);
				user.sortingMode = SortByType.getTypeByID(sortingModeId);
			}
		}

		return user;
	}

	//=========================================================================================================================
	public static void create(Context context, User user)
	//=========================================================================================================================
	{
		// default values
		ContentValues values = new ContentValues();
		// Only login, book and collection are written. CURRENT_BOOK starts at 0 and
		// CURRENT_COLLECTION at -1, and the other columns are left to the table.
		values.put(Columns.LOGIN,					user.login);
		values.put(Columns.CURRENT_BOOK,			0);
		values.put(Columns.CURRENT_COLLECTION,		-1L);

		ContentResolver resolver = context.getContentResolver();
		resolver.insert(CONTENT_URI, values);
	}

	//=========================================================================================================================
	public static void delete(Context context, String login)
	//=========================================================================================================================
	{
		// String.valueOf turns a null login into the text "null", so a null argument matches only
		// a row whose login is that literal text.
		context.getContentResolver().delete(CONTENT_URI, Columns.LOGIN + "=?", new String[] { String.valueOf(login) });
	}

	//=========================================================================================================================
	public static String getCurrentUserLogin()
	//=========================================================================================================================
	{
		// Falls back to LOGIN_FREE when no login has been stored yet.
		String currentUserLogin = EBookReaderApplication.getPreferences().getString(PREFS_LOGIN, LOGIN_FREE);
		ELog.cuser(currentUserLogin);
		return currentUserLogin;
	}

	//=========================================================================================================================
	public static void setCurrentUserLogin(String currentUserLogin)
	//=========================================================================================================================
	{
		// Changes which row getCurrentUser and the login-less setters act on. It does not create a
		// row, so a new login also needs create.
		EBookReaderApplication.getPreferences().edit().putString(PREFS_LOGIN, currentUserLogin).apply();
	}

	//=========================================================================================================================
	public static boolean isUserFree()
	//=========================================================================================================================
	{
		return getCurrentUserLogin().equals(LOGIN_FREE);
	}
	
	//=========================================================================================================================
	public static User getCurrentUser(Context context)
	//=========================================================================================================================
	{
		String login = getCurrentUserLogin();
		User user = null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(CONTENT_URI, PROJECTION, Columns.LOGIN + "=?", new String[] { login }, null);
		// A null cursor, or any count other than exactly one matching row, leaves the result null.
		if (null != cursor && cursor.getCount() == 1)
		{
			if (cursor.moveToFirst())
			{
				user = fromCursor(cursor);
				// A stored collection id that collectionExists rejects is reset to -1 and written
				// back, so the row holds the repaired value for later reads.
				if ( ! CollectionsContract.collectionExists(context, user.collectionId))
				{
					user.collectionId = -1;
					setCurrentCollection(context, login, user.collectionId);
				}
				// When fromCursor yields no sort mode, RECENTLY_READ is used and also written back
				// to the row.
				if (user.sortingMode == null)
				{
					user.sortingMode = SortByType.RECENTLY_READ;
					setCurrentSortingMode(context, login, user.sortingMode);
				}
			}
		}
		// The cursor is closed on every normal return path, whether or not a user was found.
		if (null != cursor)
		{
			cursor.close();
		}
		return user;
	}

	//=========================================================================================================================
	public static void setCurrentCollection(Context context, String login, long collectionId)
	//=========================================================================================================================
	{
		ContentValues values = new ContentValues();
		values.put(Columns.CURRENT_COLLECTION, collectionId);
		ContentResolver resolver = context.getContentResolver();
		// Updates every row with this login; if no row matches, nothing is created.
		resolver.update(CONTENT_URI, values, Columns.LOGIN + "=?", new String[] { login });
	}

	//=========================================================================================================================
	public static void setCurrentCollection(Context context, long collectionId)
	//=========================================================================================================================
	{
		// Acts on the login stored in preferences, not on any User object.
		String login = getCurrentUserLogin();
		setCurrentCollection(context, login, collectionId);
	}

	//=========================================================================================================================
	public static void setCurrentSortingMode(Context context, String login, SortByType sortingMode)
	//=========================================================================================================================
	{
		ContentValues values = new ContentValues();
		// Stored as the enum's integer id, which is the form fromCursor decodes.
		values.put(Columns.SORTING_MODE, sortingMode.getID());
		ContentResolver resolver = context.getContentResolver();
		resolver.update(CONTENT_URI, values, Columns.LOGIN + "=?", new String[] { login });
	}

	//=========================================================================================================================
	public static void setCurrentSortingMode(Context context, SortByType sortingMode)
	//=========================================================================================================================
	{
		String login = getCurrentUserLogin();
		setCurrentSortingMode(context, login, sortingMode);
	}
}
