/*
 * Loads an epub book for the androidx Loader framework by unpacking it on a single-thread executor
 * and handing the result back through a Handler. Each onStartLoading call queues one task. The
 * task unpacks the book file with the decrypter into the output directory, stores the result in
 * the shared book field, then posts deliverResult to the handler's thread. An unpack that throws
 * is logged and delivered as null. onReset shuts the executor down, and onStartLoading creates a
 * fresh one when it finds it shut down.
 */
package com.evderio.ebookreader.readers.epub.engine.loaders;

import android.content.Context;
import android.os.Handler;

import androidx.loader.content.Loader;

import com.evderio.ebookreader.readers.Decrypter;
import com.evderio.ebookreader.readers.epub.Logs;
import com.evderio.ebookreader.readers.epub.engine.epub.EpubBookUnpacker;
import com.evderio.ebookreader.readers.epub.engine.epub.model.EpubBook;
import com.evderio.ebookreader.utils.OptionalReference;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an epub book on a background thread and delivers it on the handler's thread.
 */
public class EpubBookLoader extends Loader<EpubBook> {
	private File bookFile;
	private File outputDir;
	private Decrypter decrypter;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private EpubBook book;
	/**
	 * Created with no Looper argument, so it posts to the thread that constructed the loader.
	 */
	private Handler handler = new Handler();

	public EpubBookLoader(Context context, File bookFile, Decrypter decrypter, File outputDir) {
		super(context);
		this.bookFile = bookFile;
		this.outputDir = outputDir;
		this.decrypter = decrypter;
	}

	@Override
	protected void onAbandon() {
	}

	@Override
	protected void onForceLoad() {
	}

	@Override
	protected void onReset() {
		this.bookFile = null;
		executor.shutdown();
	}

	@Override
	protected void onStartLoading() {
		if (executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(new BookLoaderTask(this));
	}

	@Override
	protected void onStopLoading() {
	}

	private static final class BookLoaderTask implements Runnable {
		private OptionalReference<EpubBookLoader> loaderRef;

		public BookLoaderTask(EpubBookLoader loader) {
			loaderRef = OptionalReference.of(loader);
		}

		@Override
		public void run() {
			loaderRef.get().ifPresent(BookLoaderTask::loadBook);
		}

		private static void postResult(EpubBookLoader loader) {
			loader.deliverResult(loader.book);
		}

		private static void loadBook(EpubBookLoader loader) {
			try {
				// The loader's fields are read when the task runs, not when it was queued.
				loader.book = EpubBookUnpacker.unpack(loader.bookFile, loader.decrypter, loader.outputDir);
			} catch (Exception ex) {
				Logs.epubLog.errorMessage(ex, "Book load failed");
				loader.book = null;
			}

			loader.handler.post(() -> postResult(loader));
		}
	}
}
