/*
 * Resolves where the app keeps books, covers, annotations, contents and temporary files, and
 * creates those folders. Books and covers live under a base directory: internal files when
 * external storage is emulated, otherwise the app's external files area. Annotations, contents and
 * the temporary areas always use internal files. createDirectories makes the top levels at
 * startup, and prepareDir makes nested temporary folders on demand, optionally emptying them.
 * isBookPathInAppStorage compares canonical paths against the app's storage roots.
 */
package com.evderio.ebookreader;

import android.content.Context;
import android.os.Environment;

import com.evderio.ebookreader.utils.SLogBase;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class EbookReaderPaths {

	/**
	 * Relative to the internal files directory and joined with the platform separator, giving
	 * "tmp/reader" on Android.
	 */
	private static final String readerTmpDirName = "tmp"+File.separator+"reader";
	private static final String booksTmpDirName = "tmp"+File.separator+"books";
	private static final String importTmpDirName = "tmp"+File.separator+"import";

	public static File getAnnotationsDir(Context ctx) {
		return new File(getInternalFilesDir(ctx), "annotations");
	}

	public static File getBooksDir(Context ctx) {
		return new File(getBaseDir(ctx), "books");
	}

	public static File getContentsDir(Context ctx) {
		return new File(getInternalFilesDir(ctx), "contents");
	}

	public static File getCoversDir(Context ctx) {
		return new File(getBaseDir(ctx), "covers");
	}

	/**
	 * A null path gives false.
	 */
	public static Boolean fileExists(Context ctx, String path) {
		return path != null && new File(path).exists();
	}

	/**
	 * Emulated external storage shares the internal partition, so internal files are used then;
	 * otherwise the app-specific external directory is used.
	 */
	private static File getBaseDir(Context ctx) {
		return Environment.isExternalStorageEmulated() ?
		ctx.getFilesDir() :
		ctx.getExternalFilesDir(null);
	}

	private static File getInternalFilesDir(Context ctx) {
		return ctx.getFilesDir();
	}

	public static File getBooksTmpDir(Context ctx) {
		return new File(EbookReaderPaths.getInternalFilesDir(ctx), booksTmpDirName);
	}

	/**
	 * mkdir creates one level only and its result is ignored, so directories that already exist
	 * are left as they are. Contents and annotations go where their getters look, in internal
	 * storage.
	 */
	public static void createDirectories(Context ctx) {
		File basedir  = getBaseDir(ctx);

		new File(basedir, "books"      ).mkdir();
		new File(basedir, "covers"     ).mkdir();
		// The nested tmp subfolders are not made here; prepareDir uses forceMkdir, which also
		// creates missing parents.
		new File(basedir, "tmp"        ).mkdir();
		getContentsDir(ctx).mkdir();
		getAnnotationsDir(ctx).mkdir();
	}

	/**
	 * Null roots, such as missing external storage, are skipped. The appended separator stops
	 * sibling prefixes from matching: a root of "/data/files" does not match
	 * "/data/files2/a.epub", and the root path itself does not count. A failure to canonicalize is
	 * logged and gives false.
	 */
	public static boolean isBookPathInAppStorage(Context ctx, String bookPath) {
		if(bookPath == null) return false;

		try {
			String p = new File(bookPath).getCanonicalPath();
			File[] bases = new File[] {
				ctx.getFilesDir(),
				ctx.getCacheDir(),
				ctx.getExternalFilesDir(null),
				ctx.getExternalCacheDir()
			};

			for(File f : bases)
				if(f != null && p.startsWith(f.getCanonicalPath() + File.separator))
					return true;
		} catch(IOException ex) {
			SLogBase.DEFAULT.logException(ex, "Cannot canonicalise book path: " + bookPath);
		}

		return false;
	}

	/**
	 * Cleaning and creating are tried separately, so a failed clean still attempts creation.
	 * Failures are only logged and the File is returned either way. For example, getBookDir(ctx,
	 * 42) resolves to <files>/tmp/books/42 and never cleans it.
	 */
	private static File prepareDir(Context ctx, String corePath, boolean cleanFirst) {
		File f = new File(getInternalFilesDir(ctx), corePath);

		if(f.exists() && cleanFirst) {
			try {
				FileUtils.cleanDirectory(f);
			} catch(IOException | IllegalArgumentException ex) {
				SLogBase.DEFAULT.logException(ex, "Cannot prepare internal files directory");
			}
		}

		try {
			FileUtils.forceMkdir(f);
		} catch(IOException | IllegalArgumentException ex) {
			SLogBase.DEFAULT.logException(ex, "Cannot prepare internal files directory");
		}

		return f;
	}

	public static File getBookDir(Context ctx, long id) {
		return prepareDir(ctx, booksTmpDirName + File.separator + String.valueOf(id), false);
	}

	public static File getImportDir(Context ctx, String name, boolean cleanFirst) {
		return prepareDir(ctx, importTmpDirName + File.separator + name, cleanFirst);
	}

	public static File getReaderTmpDir(Context ctx, boolean clean) {
		return prepareDir(ctx, readerTmpDirName, clean);
	}
}
