/*
 * Routes an incoming book URI to an import path chosen by its scheme. File paths are scheduled as
 * local imports. Content URIs are first copied into a uniquely named file in the staging directory
 * and then scheduled. Http(s) URIs are downloaded, with a replacement prompt when they were
 * fetched before. Ebs and ebooks URIs are parsed into two ids and scheduled as a store import only
 * when the current session's user matches. Failures are reported through
 * GetBooksReceiver.reportError, and URIs with any other scheme are ignored.
 */
package com.evderio.ebookreader.startup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.evderio.ebookreader.EbookReaderPaths;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.db.contracts.ErrorReason;
import com.evderio.ebookreader.getbooks.GetBooksReceiver;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.getbooks.GetBooksWebReceiver;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.sync.Session;
import com.evderio.ebookreader.utils.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import java8.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import rx.functions.Action1;

public class ImportRunner {
	/**
	 * Called only when an http(s) URI was downloaded before. The implementation passes the user's
	 * choice to confirm, which becomes the replace flag of the new download.
	 */
	public interface ReplacementListener {
		void requestReplacement(Action1<Boolean> confirm);
	}

	public static void importUri(final Context context, Uri uri) {
		ContentResolver resolver = context.getContentResolver();

		String type = resolver.getType(uri);
		// This listener never calls confirm, so through this entry point an already downloaded web
		// URI is not downloaded again.
		importFromUri(context, confirm -> {}, uri, uri.getScheme(), type);
	}

	static void importFromUri(final Context context, ReplacementListener repListener, Uri uri, String scheme, String type) {
		Logs.bookLog.logFormat("Importing book (scheme: %s, type: %s, uri: %s)", scheme, type, uri.toString());

		// Schemes are compared case-insensitively. A null or unlisted scheme matches no branch,
		// and nothing happens.
		if ("file".equalsIgnoreCase(scheme)) {
			startFileImport(context, uri.getPath());
		}
		else if ("content".equalsIgnoreCase(scheme)) {
			importContentUri(context, uri, type);
		}
		else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
			importHttpUri(context, uri, repListener);
		}
		else if ("ebs".equalsIgnoreCase(scheme) || "ebooks".equalsIgnoreCase(scheme)) {
			importEbsUri(context, uri);
		}
	}

	private static void importHttpUri(Context context, Uri uri, ReplacementListener repListener) {
		if (!GetBooksWebReceiver.isDownloaded(uri)) {
			// A first download never replaces anything.
			GetBooksWebReceiver.download(context, uri, false);
		} else {
			repListener.requestReplacement(replace -> downloadWebBook(context, uri, replace));
		}
	}

	private static void downloadWebBook(Context context, Uri uri, Boolean replace) {
		GetBooksWebReceiver.download(
				context,
				uri,
				replace);
	}

	private static void importContentUri(Context context, Uri uri, String type) {
		try (InputStream input = context.getContentResolver().openInputStream(uri)) {
			// A null stream from the provider ends the import without reporting an error.
			if (input == null) {
				return;
			}

			File targetDirectory = prepareDownloadDirectory(context);
			String resolvedName = resolveFileName(context.getContentResolver(), uri, type);
			String sanitizedName = sanitizeFileName(resolvedName);
			// The provider's display name is reduced to a bare file name and then made unique
			// inside the staging directory.
			File targetFile = createUniqueFile(targetDirectory, sanitizedName);
			// A null result means the canonical path fell outside the staging directory.
			if (targetFile == null) {
				Logs.bookLog.warn("Refusing import, name escapes the staging directory: %s", sanitizedName);
				GetBooksReceiver.reportError(ErrorReason.UNKNOWN);
				return;
			}

			try (OutputStream output = new FileOutputStream(targetFile)) {
				IOUtils.copy(input, output);
				output.flush();
				// The import is scheduled only after the copy has completed and been flushed.
				GetBooksService.scheduleAndroidFsImport(context, targetFile.getAbsolutePath());
			}
		} catch (IOException | SecurityException | IllegalStateException e) {
			Logs.bookLog.error(e, "Unable to import book from content provider.");
			GetBooksReceiver.reportError(ErrorReason.UNKNOWN);
		}
	}

	private static File prepareDownloadDirectory(Context context) {
		File directory = EbookReaderPaths.getBooksTmpDir(context);
		Logs.bookLog.logFormat("Download directory: %s", directory.getAbsolutePath());

		// A plain file sitting at the staging path is removed so that forceMkdir can create the
		// directory there.
		if (directory.exists() && !directory.isDirectory()) {
			directory.delete();
		}

		try {
			FileUtils.forceMkdir(directory);
		} catch (IOException e) {
			// A mkdir failure is only logged. Creating the target file later then throws
			// IOException, which importContentUri catches.
			Logs.bookLog.error(e, "Download directory preparation failed.");
		}
		return directory;
	}

	/**
	 * Uses DISPLAY_NAME from the first row of the provider query. With no cursor, no row, or a
	 * null name, the name is built from the authority and path instead. For example, authority
	 * "media" with path "/docs/7" and type application/pdf gives "media__docs_7.pdf".
	 */
	static String resolveFileName(ContentResolver resolver, Uri uri, String type) {
		String name = null;
		try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
			if (cursor != null) {
				int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
				if (cursor.moveToFirst()) {
					name = cursor.getString(nameColumn);
				}
			}
		}

		if (name == null) {
			name = uri.getAuthority() + "_" + uri.getPath().replace('/', '_');
			if (type != null) {
				if (type.equals("application/pdf")) {
					name = name + ".pdf";
				} else if (type.equals("application/epub+zip")
						|| type.equals("application/epub+xml")) {
					name = name + ".epub";
				}
			}
		}

		return name;
	}

	private static String sanitizeFileName(String name) {
		// getName drops any directory part, so "../x.epub" becomes "x.epub". An empty name, ".",
		// or ".." falls back to "book".
		String safe = FilenameUtils.getName(name);
		if (TextUtils.isEmpty(safe) || ".".equals(safe) || "..".equals(safe)) {
			return "book";
		}
		return safe;
	}

	private static File createUniqueFile(File directory, String fileName) throws IOException {
		String base = FilenameUtils.getBaseName(fileName);
		String extension = FilenameUtils.getExtension(fileName);
		File candidate;
		// Canonicalize and containment-check the target so a crafted
		// DISPLAY_NAME can never resolve outside the staging directory.
		String dirPrefix = directory.getCanonicalPath() + File.separator;
		// Suffix 0 stands for the name as given. Later passes add "-1", "-2" and so on, so a taken
		// "novel.epub" becomes "novel-1.epub".
		int suffix = 0;

		do {
			String nextName = fileName;
			if (suffix != 0) {
				if (TextUtils.isEmpty(extension)) {
					nextName = base + "-" + suffix;
				} else {
					nextName = base + "-" + suffix + "." + extension;
				}
			}
			candidate = new File(directory, nextName);
			if (!candidate.getCanonicalPath().startsWith(dirPrefix)) {
				return null;
			}
			++suffix;
		} while (!candidate.createNewFile());

		return candidate;
	}

	private static void importEbsUri(Context context, Uri uri) {
		// A malformed URI is reported with the same ACCOUNT_MISMATCH reason as a user mismatch.
		parseUriIds(uri)
				.ifPresentOrElse(ids -> checkAccountAndDownload(context, ids), ImportRunner::reportInvalidUri);
	}

	private static void checkAccountAndDownload(Context context, Pair<Long, Long> ids) {
		// No session, or a session whose userId differs from the id in the path, both count as a
		// mismatch.
		Session.getSessionInfo()
				.map(ImportRunner::getAccountId)
				.filter(userId -> matchesAccount(ids, userId))
				.ifPresentOrElse(userId -> downloadForAccount(context, ids, userId), ImportRunner::reportAccountMismatch);
	}

	private static void downloadForAccount(Context context, Pair<Long, Long> ids, Long userId) {
		// Only the host id is used as the book id. The account id for the download comes from
		// preferences, not from the session's userId.
		startBookDownload(context, ids.second);
	}

	private static void reportInvalidUri() {
		GetBooksReceiver.reportError(ErrorReason.ACCOUNT_MISMATCH);
	}

	private static void reportAccountMismatch() {
		GetBooksReceiver.reportError(ErrorReason.ACCOUNT_MISMATCH);
	}

	private static Long getAccountId(Session.SessionInfo session) {
		return session.userId;
	}

	private static boolean matchesAccount(Pair<Long, Long> ids, Long userId) {
		return userId.equals(ids.first);
	}

	private static Optional<Pair<Long, Long>> parseUriIds(Uri uri) {
		Optional<Long> first = parseLastSegmentId(uri);
		Optional<Long> second = parseHostId(uri);

		if (!first.isPresent() || !second.isPresent()) {
			return Optional.empty();
		}

		return Optional.of(Pair.of(first.get(), second.get()));
	}

	private static Optional<Long> parseLastSegmentId(Uri uri) {
		return Optional.of(uri)
				.map(Uri::getLastPathSegment)
				.filter(ImportRunner::isNotEmpty)
				.map(ImportRunner::splitOnDash)
				.filter(ImportRunner::hasSegments)
				.map(ImportRunner::lastSegment)
				.flatMap(ImportRunner::parseLongId);
	}

	private static Optional<Long> parseHostId(Uri uri) {
		return Optional.ofNullable(uri)
				.map(Uri::getHost)
				.flatMap(ImportRunner::parseLongId);
	}

	private static Optional<Long> parseLongId(String raw) {
		try {
			return Optional.of(Long.parseLong(raw));
		} catch (NumberFormatException e) {
			return Optional.empty();
		}
	}

	private static boolean isNotEmpty(String value) {
		return !TextUtils.isEmpty(value);
	}

	private static String[] splitOnDash(String value) {
		// split drops trailing empty strings, so "-" yields an empty array, which hasSegments
		// rejects.
		return value.split("-");
	}

	private static boolean hasSegments(String[] parts) {
		return parts.length != 0;
	}

	private static String lastSegment(String[] parts) {
		return parts[parts.length - 1];
	}

	private static void startBookDownload(Context context, long bookId) {
		GetBooksService.scheduleEbooksComImport(context, bookId, EbookReaderPrefs.Accounts.getAccountId());
	}

	private static void startFileImport(Context context, String path) {
		GetBooksService.scheduleLocalImport(context, path);
	}
}
