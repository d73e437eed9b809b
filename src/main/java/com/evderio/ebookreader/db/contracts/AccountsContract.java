/*
 * Keeps account rows in the accounts content provider and decides which account's reading state a
 * book opens with. Saving upserts on the pair of cloud and cloud user id and writes the resulting
 * row id back into the model. Signing out only clears "authorized" on the cloud's rows. The
 * session account comes from the book's fsnode columns, read from the books URI and classified
 * into a BookSourceType.
 */
package com.evderio.ebookreader.db.contracts;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.db.accessobjects.AccountsAccessObject;
import com.evderio.ebookreader.db.models.Account;
import com.evderio.ebookreader.db.models.Cloud;
import com.evderio.ebookreader.utils.UtilsContentProvider;
import com.evderio.ebookreader.utils.UtilsDb;
import com.evderio.ebookreader.utils.cpao.IterableCursor;

public class AccountsContract {
	public static final Uri contentUri = AccountsAccessObject.contentUri;

	/**
	 * One shared instance is reused by every deleteByCloud call; it only holds authorized=0, so no
	 * other column of the matched rows changes.
	 */
	private static final ContentValues revokeValues = UtilsDb.contentValues()
			.putInt("authorized", 0)
			.build();

	private static final String[] projection = {
			"cloud_id",
			"cloud_user_id",
			"cloud_user_name",
			"authorized"
	};

	/**
	 * Signs the cloud's accounts out: the rows stay, unauthorized, so that their reading states are
	 * found again at the next sign-in, and the bookshelf views leave their books out meanwhile.
	 */
	public static void deleteByCloud(final Context context, final Cloud cloud) {
		// Rows are matched by the Cloud enum's ordinal, so the order of the Cloud constants is
		// part of the stored data.
		context.getContentResolver().update(contentUri, revokeValues, "cloud_id=?", new String[]{String.valueOf(cloud.ordinal())});
	}

	/**
	 * The account whose reading state a book is opened with: the signed-in store account for a
	 * bought book, the device account (1) otherwise.
	 */
	public static long getSessionId(final Context context, final long bookId, final String provider) {
		final BookSourceType bookSourceType = getBookSourceType(context, bookId, provider);

		// DEFAULT and THIRD_PARTY both fall through to the device account.
		if (bookSourceType == BookSourceType.BOUGHT) {
			return EbookReaderPrefs.Accounts.getAccountId();
		}

		return 1L;
	}

	public static BookSourceType getBookSourceType(final Context context, final long bookId, final String provider) {
		// Reads the book row by id; when no row exists the result is THIRD_PARTY.
		return IterableCursor.queryWhere(context, BooksContract.booksUri, new String[]{ "fsnode_provider", "fsnode_src" }, UtilsDb.getIdSelection(), UtilsDb.idArgs(bookId))
				.mapFirst(it -> resolveSourceType(provider, it))
				.orElse(BookSourceType.THIRD_PARTY);
	}

	private static BookSourceType resolveSourceType(final String provider, final IterableCursor it) {
		// The provider is checked before fsnode_src is parsed, so a book from another provider is
		// THIRD_PARTY whatever its source string holds.
		if (!it.getString("fsnode_provider").equals(provider)) {
			return BookSourceType.THIRD_PARTY;
		}

		// fsnode_src is colon-separated; a third part other than "-1" marks a bought book
		final String[] fsNodeSrc = it.getString("fsnode_src").split(":");

		// For example, "a:b:7" gives BOUGHT, while "a:b" and "a:b:-1" give DEFAULT.
		if (fsNodeSrc.length < 3 || fsNodeSrc[2].equals("-1")) {
			return BookSourceType.DEFAULT;
		} else {
			return BookSourceType.BOUGHT;
		}
	}

	public static ContentValues toContentValues(final Account account) {
		final ContentValues cv = new ContentValues();

		// An id of -1 or lower leaves _ID out, so the provider assigns the row id.
		if (account.id > -1L) {
			cv.put(Accounts._ID, account.id);
		}

		cv.put("cloud_id", account.cloudId);
		cv.put("cloud_user_id", account.cloudUserId);
		cv.put("cloud_user_name", account.cloudUserName);

		// A null authorized leaves the column out, so an update keeps the stored value.
		if (account.authorized != null) {
			cv.put("authorized", account.authorized);
		}

		return cv;
	}

	/**
	 * insert or update
	 */
	public static long saveAccount(final Context context, final Account account) {
		// The account passed in is changed in place: its id becomes the id of the inserted or
		// matched row.
		account.id = ContentUris.parseId(
				UtilsContentProvider.upsertWithContext(
						context,
						contentUri,
						toContentValues(account),
						"cloud_id=? AND cloud_user_id=?",
						new String[]{ String.valueOf(account.cloudId), account.cloudUserId }));

		return account.id;
	}

	public enum MigrationState {
		NOT_MIGRATED(0),
		MIGRATION_STARTED(1),
		MIGRATION_FINISHED(2);

		int value;

		MigrationState(final int value) {
			this.value = value;
		}
	}

	public enum BookSourceType {
		DEFAULT, BOUGHT, THIRD_PARTY
	}

	public interface Accounts extends BaseColumns {
	}

    /**
     * Sets recent_book_id on the row with this account id; an id with no row updates nothing.
     */
    public static void setRecentBook(final Context context, final long accountId, final long bookId) {
        context.getContentResolver().update(
                contentUri,
				UtilsDb.contentValues()
						.putLong("recent_book_id", Long.valueOf(bookId))
                        .build(),
                UtilsDb.getIdSelection(),
                UtilsDb.idArgs(accountId));
    }
}
