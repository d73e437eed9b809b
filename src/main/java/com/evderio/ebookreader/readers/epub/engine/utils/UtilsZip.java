/*
 * Reads zip archives as one forward stream with commons-compress, to visit every entry, to find
 * one entry by name, or to write an entry to disk. Each ZipRecord wraps the archive stream itself,
 * positioned at that entry's data. A record is therefore readable only until the stream moves on
 * or is closed. A record returned by getEntryOrThrow keeps the archive open until its close2 is
 * called.
 */
package com.evderio.ebookreader.readers.epub.engine.utils;

import com.evderio.ebookreader.readers.epub.Logs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java8.util.Optional;
import java8.util.function.Consumer;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

import rx.functions.Func1;

public class UtilsZip {
	public static void forEachEntry(File file, Consumer<ZipRecord> callback) {
		// Try-with-resources closes the archive after the last entry, so records are usable only
		// inside the callback.
		try (ZipArchiveInputStream stream = openZipStream(file)) {
			ArchiveEntry entry;
			while ((entry = stream.getNextEntry()) != null) {
				callback.accept(new ZipRecord(entry, stream));
			}
		} catch (IOException exception) {
			// A read error is logged and ends the walk; entries already visited stay handled.
			Logs.epubLog.errorFormat(exception, "Cannot unpack zip file: %s", file.getAbsolutePath());
		}
	}

	private static Optional<? extends ZipRecord> findEntry(File file, final String entryName) throws IOException {
		ZipArchiveInputStream stream = openZipStream(file);
		ArchiveEntry entry;

		try {
			while ((entry = stream.getNextEntry()) != null) {
				if (entry.getName().equals(entryName)) {
					// The stream is returned open inside the record; the caller closes it through
					// close2.
					return Optional.of(new ZipRecord(entry, stream));
				}
			}
		} catch (IOException exception) {
			IOUtils.closeQuietly(stream);
			throw exception;
		}

		stream.close();
		return Optional.empty();
	}

	private static ZipArchiveInputStream openZipStream(File file) throws FileNotFoundException {
		// Names are read as UTF-8, Unicode extra fields are not used, and stored entries with data
		// descriptors are allowed.
		return new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(file)), "UTF-8", false, true);
	}

	/**
	 * Finds entry in zip file.
	 * @param file  Zip file
	 * @param entryName  Entry name to look for
	 * @return {@link ZipRecord}
	 * @exception FileNotFoundException if the entry was not found
	 */
	public static ZipRecord getEntryOrThrow(File file, String entryName) throws IOException {
		try {
			Optional<? extends ZipRecord> optional = findEntry(file, entryName);
			if (optional.isPresent()) {
				return optional.get();
			}
		} catch (IOException exception) {
			// Both a read failure and a missing entry reach the caller as the
			// FileNotFoundException below.
			Logs.epubLog.errorFormat(exception, "Cannot unpack zip entry: %s, %s", file.getAbsolutePath(), entryName);
		}

		throw new FileNotFoundException(entryName + " was not found in zip file.");
	}

	/**
	 * Extracts zip entry into extractDir.
	 * @param extractDir  Destination
	 * @param zipRecord  Zip record
	 * @param inputResolver  Resolves the input stream for entry
	 */
	public static void extractEntry(File extractDir, ZipRecord zipRecord, Func1<ZipRecord, InputStream> inputResolver) {
		File file = new File(extractDir.getPath(), zipRecord.entry.getName());

		// Skip entries that would end up outside of extractDir
		try {
			// The resolved path must lie strictly inside extractDir: with extractDir /x, the entry
			// ../y resolves to /y and is skipped, as is an entry that names extractDir itself.
			if (!file.getCanonicalPath().startsWith(extractDir.getCanonicalPath() + File.separator)) {
				return;
			}
		} catch (IOException exception) {
			return;
		}

		// Create directory
		if (zipRecord.entry.isDirectory()) {
			if (!file.isDirectory()) {
				file.mkdirs();
			}
			return;
		}

		// The resolved stream is not closed here.
		InputStream input = inputResolver.call(zipRecord);

		// Create parent dir if does not exists
		File dir = file.getParentFile();
		// mkdirs returns false when the directory already exists, so isDirectory tells that case
		// apart from a real failure.
		if (!dir.mkdirs() && !dir.isDirectory()) {
			return;
		}

		// An existing file is overwritten; copy errors are logged, and a partly written file is
		// left in place.
		try (FileOutputStream output = new FileOutputStream(file, false)) {
			IOUtils.copy(input, output);
		} catch (IOException exception) {
			Logs.epubLog.errorFormat(exception, "Cannot save unpacked entry: %s, %s", zipRecord.entry.getName(), file.getAbsolutePath());
		}
	}

	/**
	 * A record from zip file.
	 */
	public static final class ZipRecord {
		private ArchiveEntry entry;
		private ZipRecordInputStream inputStream;

		public ZipRecord(ArchiveEntry entry, ZipArchiveInputStream stream) {
			this.entry = entry;
			this.inputStream = new ZipRecordInputStream(stream);
		}

		public void close2() {
			try {
				// Closing the buffer also closes the shared archive stream beneath it.
				inputStream.bufferedStream.close();
			} catch (IOException exception) {
				Logs.epubLog.error(exception);
			}
		}

		public ArchiveEntry getEntry() {
			return entry;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		/**
		 * Only single-byte read is overridden, so bulk reads fall back to InputStream's
		 * byte-by-byte loop.
		 */
		public class ZipRecordInputStream extends InputStream {
			private BufferedInputStream bufferedStream;

			public ZipRecordInputStream(ZipArchiveInputStream stream) {
				this.bufferedStream = new BufferedInputStream(stream);
			}

			@Override
			public int read() throws IOException {
				return bufferedStream.read();
			}

			@Override
			public void close() throws IOException {
				// The shared zip stream stays open
			}
		}
	}
}
