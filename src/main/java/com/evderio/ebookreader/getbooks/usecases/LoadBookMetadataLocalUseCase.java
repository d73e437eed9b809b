/*
 * Reads a local book file's metadata through the reader plugins, fills in a missing title and
 * author, and writes a downscaled PNG cover to the requested file. perform is the whole flow:
 * plugin read, temp directory removal whatever the outcome, title fallback, then cover scaling,
 * saving and bitmap release. A failed read gives a left Failure, while a failed cover save only
 * logs a warning and the metadata is still returned.
 */
package com.evderio.ebookreader.getbooks.usecases;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.evderio.ebookreader.EbookReaderApp;
import com.evderio.ebookreader.getbooks.GetBooksService;
import com.evderio.ebookreader.logging.Logs;
import com.evderio.ebookreader.readers.EbookReaderPlugins;
import com.evderio.ebookreader.readers.plugins.ReaderBookMetadata;
import com.evderio.ebookreader.usecases.BaseUseCase;
import com.evderio.ebookreader.utils.Either;
import com.evderio.ebookreader.utils.Failure;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class LoadBookMetadataLocalUseCase extends BaseUseCase<LoadBookMetadataLocalUseCase.Request, ReaderBookMetadata> {
	private Context context;

	public LoadBookMetadataLocalUseCase(Context context) {
		this.context = context;
	}

	/**
	 * Dots and underscores become spaces only when the base name has no space, and dots are kept
	 * when underscores exist: "War.and.Peace.epub" gives "War and Peace", "My_Book.v2.epub" gives
	 * "My Book.v2", "A Tale_1.epub" stays "A Tale_1".
	 */
	private String titleFromFileName(String fileName) {
		String result = FilenameUtils.getBaseName(fileName);
		if (!result.contains(" ")) {
			// replace . and _ with space, but not if the title
			// has spaces.
			if (!result.contains("_")) {
				result = result.replace('.', ' ');
			}
			result = result.replace('_', ' ');
		}
		return result;
	}

	/**
	 * The target size comes from GetBooksService.BookCoverSize. The original bitmap is recycled
	 * here, so it can't be drawn after this call.
	 */
	private Bitmap scaleCover(Bitmap cover) {
		GetBooksService.BookCoverSize size = GetBooksService.BookCoverSize.computeScaledSize(cover.getWidth(), cover.getHeight());
		Bitmap smallCover = Bitmap.createScaledBitmap(cover, size.width, size.height, false);
		cover.recycle();
		return smallCover;
	}

	/**
	 * An existing file is deleted first so the new PNG replaces it. A creation failure is only
	 * logged, and the stream open below then decides the result. Returns false only when opening
	 * or writing the stream fails.
	 */
	private boolean saveCover(Bitmap cover, File coverFile) {
		if (coverFile.exists()) {
			coverFile.delete();
		}
		try {
			coverFile.createNewFile();
		} catch (IOException e) {
			Logs.getBooksLog.logFailure(e, "Can't create cover: %s", coverFile.getAbsolutePath());
		}

		try (OutputStream outputStream = new FileOutputStream(coverFile)) {
			// PNG is lossless, so Android ignores the quality value 90.
			cover.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
			outputStream.flush();
		} catch (IllegalStateException | IOException e) {
			Logs.getBooksLog.logFailure(e, "Can't write to cover: %s", coverFile.getAbsolutePath());
			return false;
		}
		return true;
	}

	/**
	 * The plugin read may throw, and that becomes a left Failure after the temp directory is
	 * cleaned up.
	 */
	@Override
	protected Either<Failure, ReaderBookMetadata> perform(Request params) {
		ReaderBookMetadata metadata = null;
		try {
			metadata = EbookReaderPlugins.readMetadata(context, EbookReaderApp.getReaderPlugins(), params.bookFile, params.tempDir, params.fileType);
		} catch (Exception e) {
			Logs.getBooksLog.verboseFormat("import error: %s", e.getMessage());
			return Either.left(new Failure(e));
		} finally {
			// Runs on both success and failure. Deletion errors are swallowed so they never hide
			// the read result.
			try {
				FileUtils.deleteDirectory(params.tempDir);
			} catch (IOException | IllegalArgumentException ignore) {
			}
		}

		if (TextUtils.isEmpty(metadata.title)) {
			// getBaseName strips both the directories and the extension, so the absolute path is
			// safe to pass.
			String title = titleFromFileName(params.bookFile.getAbsolutePath());
			metadata.title = title;
		}

		if (TextUtils.isEmpty(metadata.author)) {
			// Normalises a null author to an empty string, so callers always get a non-null
			// author.
			metadata.author = "";
		}

		final Bitmap cover = metadata.cover;
		if (cover != null) {
			final Bitmap coverSmall = scaleCover(cover);
			metadata.cover.recycle();
			metadata.cover = null;
			// A cover that fails to save does not fail the use case; the book still imports.
			boolean coverResult = saveCover(coverSmall, params.coverFile);
			if (!coverResult) {
				Logs.getBooksLog.logWarningFormat("Can't create cover for book: %s", params.bookFile.getAbsolutePath());
			}
			coverSmall.recycle();
		}
		return Either.right(metadata);
	}

	/**
	 * Holds the inputs for perform. The fields are private, but the outer class reads them
	 * directly because this is a nested class.
	 */
	public static class Request {
		private File bookFile;
		private File tempDir;
		private String fileType;
		private File coverFile;

		public Request(File bookFile, File tempDir, String fileType, File coverFile) {
			this.bookFile = bookFile;
			this.tempDir = tempDir;
			this.fileType = fileType;
			this.coverFile = coverFile;
		}
	}
}
