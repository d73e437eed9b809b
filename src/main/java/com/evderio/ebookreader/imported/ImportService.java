/*
 * Imports PDF and EPUB files into the book library as an Android started service: start intents
 * put book paths into a static queue, or into a single prioritized slot, and each run of
 * mImportTask on the cached thread pool takes one path. A run reads the title and author, makes a
 * cover scaled to the default cover size, writes it as a PNG and registers the book through
 * BooksContract. Each book ends in a finished or failed broadcast, and checkAllImported then
 * either schedules the next run or, once the queue is empty, broadcasts ALL_BOOKS_IMPORTED after a
 * delay. The queue's monitor also guards the prioritized slot.
 */
package com.evderio.ebookreader.imported;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import biz.valnonix.epub3reader.epub.EpubBookUnpacker;
import biz.valnonix.epub3reader.epub.StubDecrypter;
import biz.valnonix.epub3reader.epub.dom.opf.EpubPackage;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.lazybitmap.ImageLoader;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Epub3Book;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.PdfBook;
import com.evderio.ebookreader.receivers.ToastReceiver;
import com.jalvator.ebooks.ebookreader.model.PdfDocumentMetadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.melrodex.droids.mupdf.codec.MuPdfDocument;
import org.melrodex.droids.mupdf.codec.MuPdfPage;

public class ImportService extends Service
{
	/**
	 * Action names accepted by onStartCommand, prefixed with the package name so they cannot clash
	 * with other apps' actions.
	 */
	public static final class IntentActionsInbox
	{
		private static final String PREFIX = ImportService.class.getPackage().getName() + ".";
		
		public static final String IMPORT_BOOK = PREFIX + "IMPORT_BOOK";

		private IntentActionsInbox() {}
	}
	
	/**
	 * Broadcast actions reporting results; the PRIORITIZED variants are used for the book taken
	 * from the prioritized slot, and also for any failure caused by lack of space.
	 */
	public static final class IntentActionsOutbox
	{
		private static final String PREFIX = ImportService.class.getPackage().getName() + ".";

		public static final String BOOK_IMPORT_FINISHED = PREFIX + "BOOK_IMPORT_FINISHED";
		public static final String BOOK_IMPORT_PRIORITIZED_FINISHED = PREFIX + "BOOK_IMPORT_PRIORITIZED_FINISHED";
		public static final String BOOK_IMPORT_FAILED = PREFIX + "BOOK_IMPORT_FAILED";
		public static final String BOOK_IMPORT_PRIORITIZED_FAILED = PREFIX + "BOOK_IMPORT_PRIORITIZED_FAILED";
		public static final String ALL_BOOKS_IMPORTED = PREFIX + "ALL_BOOKS_IMPORTED";

		private IntentActionsOutbox() {}
	}
	
	public static final class IntentData
	{
		private static final String PREFIX = ImportService.class.getPackage().getName() + ".";
		
		public static final String BOOK_PATH = PREFIX + "BOOK_PATH";
		public static final String BOOK_ID = PREFIX + "BOOK_ID";
		/**
		 * The key's text differs from the constant's name, but senders and readers both go through
		 * this constant, so they agree.
		 */
		public static final String IS_PRIORITIZED = PREFIX + "IS_CRITICAL";
		public static final String BOOK_PATHS = PREFIX + "BOOK_PATHS";
		public static final String ERROR_REASON = PREFIX + "ERROR_REASON";

		private IntentData() {}
	}

	/**
	 * Sent as the ERROR_REASON extra: BOOK_CORRUPTED when unpacking returns null or throws
	 * IllegalStateException, NOT_ENOUGH_SPACE on an IOException while unpacking, and UNKNOWN
	 * otherwise.
	 */
	public static enum ErrorReason
	{
		UNKNOWN,
		BOOK_CORRUPTED,
		NOT_ENOUGH_SPACE
	}

	public static final String SERVICE_NAME = "ImportService";
	/**
	 * Milliseconds to wait after the queue empties before broadcasting ALL_BOOKS_IMPORTED.
	 */
	private static final int ALL_BOOKS_IMPORTED_DELAY = 5000;
	private static final int LOG_ID_IMPORT = 8456;
	
	/**
	 * Static, so isBookInProgress can query it without an instance; its monitor is also the lock
	 * for mPlannedCritical.
	 */
	private static Queue<String> mPlanned = new LinkedList<String>();
	ExecutorService mExecutor = Executors.newCachedThreadPool();
	/**
	 * Holds one path only, so a newer prioritized request replaces one that no run has taken yet.
	 */
	private String mPlannedCritical = null;
	/**
	 * Set by any failure and cleared once the "some books corrupted" toast is shown at the end of
	 * a batch.
	 */
	private boolean mFailedBooks = false;

	/**
	 * True only for paths still waiting in the queue; a path being imported right now, or sitting
	 * in the prioritized slot, gives false.
	 */
	public static boolean isBookInProgress(String path)
	{
		if (mPlanned == null)
			return false;

		synchronized (mPlanned)
		{
			return mPlanned.contains(path);
		}
	}

	/**
	 * A single book always goes in as prioritized, so it is imported ahead of any queued batch.
	 */
	public static void startImport(Context context, String bookPath)
	{
		Intent intent = new Intent(context, ImportService.class);
		intent.setAction(IntentActionsInbox.IMPORT_BOOK);
		intent.putExtra(IntentData.BOOK_PATH, bookPath);
		intent.putExtra(IntentData.IS_PRIORITIZED, true);
		context.startService(intent);
	}

	/**
	 * A batch is sent as a path array and is never prioritized, so onStartCommand appends it to
	 * the queue.
	 */
	public static void startImport(Context context, String[] bookPaths)
	{
		for(String path : bookPaths)
			ELog.v(LOG_ID_IMPORT, "startImport: %s", path);
		
		Intent intent = new Intent(context, ImportService.class);
		intent.setAction(IntentActionsInbox.IMPORT_BOOK);
		intent.putExtra(IntentData.BOOK_PATHS, bookPaths);
		intent.putExtra(IntentData.IS_PRIORITIZED, false);
		context.startService(intent);
	}
	
	/**
	 * For NOT_ENOUGH_SPACE this does not call checkAllImported, so the chain of runs stops here
	 * and the rest of the queue waits for the next start command.
	 */
	private void sendImportFailed(Context context, String path, ErrorReason reason, boolean critical)
	{
		mFailedBooks = true;

		Intent intent = new Intent(critical
				? IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FAILED
				: IntentActionsOutbox.BOOK_IMPORT_FAILED);
		intent.putExtra(IntentData.BOOK_PATH, path);
		intent.putExtra(IntentData.ERROR_REASON, reason);
		context.sendBroadcast(intent);
		if(reason != ErrorReason.NOT_ENOUGH_SPACE)
			checkAllImported(context);
	}

	private void sendImportFinished(Context context, String path, long id, boolean critical)
	{
		ELog.v(LOG_ID_IMPORT, "book import finished: %d", id);
		
		Intent intent = new Intent(critical
				? IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FINISHED
				: IntentActionsOutbox.BOOK_IMPORT_FINISHED);
		intent.putExtra(IntentData.BOOK_PATH, path);
		intent.putExtra(IntentData.BOOK_ID, id);
		context.sendBroadcast(intent);
		checkAllImported(context);
	}

	/**
	 * Reads whether the queue is empty under its lock, then acts outside it so that broadcasts and
	 * toasts are not made while holding the lock.
	 */
	private void checkAllImported(final Context context)
	{
		boolean allImported = false;
		
		synchronized (mPlanned)
		{
			allImported = mPlanned.isEmpty();
		}
		
		if (allImported)
		{
			if(mFailedBooks)
			{
				ToastReceiver.show(context, R.string.import_some_books_corrupted, Toast.LENGTH_LONG);
				mFailedBooks = false;
			}
			
			// Sleeping on a pool thread keeps the import thread free; an interrupt only cuts the
			// wait short, and the broadcast is still sent.
			mExecutor.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(ALL_BOOKS_IMPORTED_DELAY);
					}
					catch (InterruptedException exc)
					{
					}

					context.sendBroadcast(new Intent(IntentActionsOutbox.ALL_BOOKS_IMPORTED));
				}
			});
		}
		else
			mExecutor.execute(mImportTask);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, which START_STICKY can deliver on restart, adds nothing, but a run is
		// still scheduled for whatever is queued.
		if (intent != null)
		{
			String action = intent.getAction();

			if (action.equals(IntentActionsInbox.IMPORT_BOOK))
			{
				String path = intent.getStringExtra(IntentData.BOOK_PATH);
				// The single-book path comes from startImport(Context, String), which always marks
				// it prioritized; the else branch serves senders that do not.
				if(path != null) // single book
				{
					if (intent.getBooleanExtra(IntentData.IS_PRIORITIZED, false))
					{
						if(mPlannedCritical == null)
							mPlannedCritical = path;
						else
						{
							synchronized(mPlanned)
							{
								mPlannedCritical = path;
							}
						}
					}
					else
					{
						synchronized (mPlanned)
						{
							mPlanned.add(path);
						}
					}
				}
				else // multiple books
				{
					String[] paths = intent.getStringArrayExtra(IntentData.BOOK_PATHS);

					synchronized (mPlanned)
					{
						mPlanned.addAll(Arrays.asList(paths));
					}
				}
			}
		}
		// getScaledSize reads the default dimensions, so they must be loaded before any run
		// starts; later calls do nothing.
		BookCoverSize.initDefaultSize(this);
		// Each start command adds one more run; several runs can overlap, and each one takes its
		// own path under the lock.
		mExecutor.execute(mImportTask);

		return START_STICKY;
	}
	
	Runnable mImportTask = new Runnable()
	{
		@Override
		public void run()
		{
			boolean isCritical = false;
			String bookPath = null;
			// The prioritized slot is always served before the queue.
			if(mPlannedCritical != null)
			{
				synchronized (mPlanned)
				{
					bookPath = mPlannedCritical;
					isCritical = true;
					mPlannedCritical = null;
				}
			}
			else
			{
				synchronized (mPlanned)
				{
					bookPath = mPlanned.poll();
				}
			}
			
			ELog.v(LOG_ID_IMPORT, "importing book [%s]", bookPath == null ? "null" : bookPath);

			// A null or empty path, for example from an empty queue, ends the run without any
			// broadcast.
			if(!TextUtils.isEmpty(bookPath))
			{
				File file = new File(bookPath);
				// -1 means the path is not in the provider yet; a known book skips all processing
				// and is reported finished with its existing id.
				long id = BooksContract.getBookIdByPath(ImportService.this, bookPath);
				
				boolean isBookInContentProvider = false;
				if(id != -1)
				{
					isBookInContentProvider = true;
				}
				else
				{
					id = BooksContract.getNewImportedId(ImportService.this);
				}

				EBook result = null;
				ErrorReason errorReason = ErrorReason.UNKNOWN;
				if (!isBookInContentProvider)
				{
					// try to create cover
					Bitmap coverBitmap = null;
					// The cover file is named after the book id; any old file with that name is
					// deleted so that createNewFile below can succeed.
					String coverPath = Library.getStoragePath(ImportService.this).toString() + "/cover" + id + ".png";
					File coverFile = new File(coverPath);
					if (coverFile.exists()) coverFile.delete();

					String extension = FilenameUtils.getExtension(bookPath);
					
					ELog.v(LOG_ID_IMPORT, "book processing started: %s", extension);
					
					// Extensions match case-insensitively; any other extension leaves result null,
					// so the book fails with UNKNOWN.
					if (extension.equalsIgnoreCase("pdf"))
					{
						result = new PdfBook();
						result.setPath(bookPath);
                        MuPdfDocument pdfDocument = null;
                        MuPdfPage page = null;
                        try
                        {
                            pdfDocument = (MuPdfDocument) MuPdfDocument.openPdfDocument(result, ImportService.this);
                            PdfDocumentMetadata meta = pdfDocument.getDocumentMetadata();

                            // The cover is rendered from the first page (index 0) into a bitmap
                            // scaled to fit the default cover size.
                            page = MuPdfPage.openPage(pdfDocument, 0);

                            BookCoverSize size = BookCoverSize.getScaledSize(page.getWidth(), page.getHeight());
                            int[] viewBox = new int[] {0, 0, size.width, size.height};
                            float[] fz = page.calculateFz(size.width, size.height, new RectF(0, 0, 1, 1));
                            coverBitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
                            page.render(viewBox, fz, coverBitmap, false);
                            // Without a title in the metadata, the title is built from the file
                            // name.
                            if (!TextUtils.isEmpty(meta.title)) result.setTitle(meta.title);
                            else result.setTitle(getBookTitleFromPath(bookPath));
                            if (!TextUtils.isEmpty(meta.author)) result.setAuthor(meta.author);
                        }
                        catch(Exception exc)
                        {
                        	ELog.v(LOG_ID_IMPORT, "pdf import error: %s", exc.getMessage());
                        	
                            // Any exception, such as an unreadable PDF, makes the import fail with
                            // UNKNOWN.
                            result = null;
                            if(coverBitmap != null)
                            	coverBitmap.recycle();
                        }
                        finally
                        {
                            // The page and the document hold native memory and the open file,
                            // released whether or not the cover was made.
                            if (page != null)
                                page.recycle();
                            if (pdfDocument != null)
                                pdfDocument.recycle();
                        }
					}
					else if (extension.equalsIgnoreCase("epub"))
					{
						// The scratch directory is keyed by the hash of the absolute path and is
						// removed in the finally block whatever the outcome.
						File tmpDirectory = Library.prepareCacheDir(ImportService.this, file.getAbsolutePath().hashCode());
						try
						{
							if(!tmpDirectory.exists())
								tmpDirectory.mkdirs();
							
							EpubBook book = EpubBookUnpacker.unpackInCache(ImportService.this, file, new StubDecrypter(), tmpDirectory);
							if(book == null)
							{
								errorReason = ErrorReason.BOOK_CORRUPTED;
							}
							else
							{
								result = new Epub3Book();
								result.setPath(bookPath);
								
								// Only the first package in the map's value order is used for
								// metadata.
								EpubPackage rootFile = (EpubPackage) book.packages.values().toArray()[0];
								if (rootFile.metadata.title != null) result.setTitle(rootFile.metadata.title);
								if (rootFile.metadata.author != null) result.setAuthor(rootFile.metadata.author);
								// SVG covers are skipped because BitmapFactory cannot decode them;
								// the stub cover is drawn instead.
								if(rootFile.metadata.cover != null && rootFile.metadata.cover.endsWith("svg") == false)
								{
									Bitmap fullCover = BitmapFactory.decodeFile(rootFile.metadata.cover);
									if (fullCover != null)
									{
										BookCoverSize size = BookCoverSize.getScaledSize(fullCover.getWidth(), fullCover.getHeight());
										// The full-size bitmap is recycled straight after scaling,
										// so only the small copy is kept.
										coverBitmap = Bitmap.createScaledBitmap(fullCover, size.width, size.height, false);
										fullCover.recycle();
									}
								}
							}
						}
						catch(IllegalStateException exc)
						{
							exc.printStackTrace();
							errorReason = ErrorReason.BOOK_CORRUPTED;
						}
						catch(IOException exc)
						{
							exc.printStackTrace();
							errorReason = ErrorReason.NOT_ENOUGH_SPACE;
						}
						catch(Exception exc)
						{
							// A generic exception leaves errorReason at UNKNOWN.
							ELog.v(LOG_ID_IMPORT, "epub import error: %s", exc.getMessage());
							result = null;
						}
						finally
						{
							try
							{
								// Failures while deleting the scratch directory are ignored, so
								// cleanup never turns a success into a failure.
								FileUtils.deleteDirectory(tmpDirectory);
							}
							catch (IOException exc)
							{
							}
							catch(IllegalArgumentException exc)
							{
							}
						}
					}
					
					ELog.v(LOG_ID_IMPORT, "book processing result: %s", result == null ? "null" : "not null");

					if(result == null)
					{
						// A space failure is sent as prioritized even for a batch book.
						sendImportFailed(ImportService.this, bookPath, errorReason,
								isCritical || errorReason == ErrorReason.NOT_ENOUGH_SPACE);
						return;
					}

					String authorSortString = result.getAuthor();
					// Builds the sort key "last word, rest": "Jane Ann Doe" becomes "Doe, Jane
					// Ann"; a name with no space stays as it is.
					int lastSpaceIndex = authorSortString.lastIndexOf(' ');
					if(lastSpaceIndex >= 0)
					{
						authorSortString = authorSortString.substring(lastSpaceIndex + 1)
								+ ", " + authorSortString.substring(0, lastSpaceIndex);
					}
					
					result.setID("" + id);
					result.setAuthorSortByString(authorSortString);
					result.setDownloaded(true);
					result.setImported(true);
					result.setNewBook(true);

					// A cover is produced only when the book has none yet: the rendered bitmap if
					// there is one, otherwise a stub cover written at the same path.
					if (result.getCover() == null)
					{
						if (coverBitmap == null)
							ImageLoader.createStubCover(ImportService.this, result, coverFile.getAbsolutePath());
						else
						{
							try
							{
								if (coverFile.createNewFile())
								{
									FileOutputStream out = new FileOutputStream(coverFile);
									try
									{
										// PNG is lossless, so the quality argument of 90 has no
										// effect.
										coverBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
										out.flush();
									}
									finally
									{
										out.close();
									}
									coverBitmap.recycle();
								}
							}
							catch (FileNotFoundException exc)
							{
								exc.printStackTrace();
							}
							catch (IOException exc)
							{
								exc.printStackTrace();
							}
						}
						// The cover path is set even if writing the file failed with an exception.
						result.setCover(coverFile.getAbsolutePath());
					}
					ELog.v(LOG_ID_IMPORT, "book cover result: %s", result.getCover());
					
					// The general record is stored first, then the user-specific one under the
					// "@imported" tag.
					BooksContract.addBookGeneral(ImportService.this, result);
					BooksContract.addBookUserSpecific(ImportService.this, result, "@imported");
				}

				// Also reached for books already in the provider, so callers always get a finished
				// broadcast for a non-empty path that did not fail.
				sendImportFinished(ImportService.this, bookPath, id, isCritical);
			}
		}
	};
	
	/**
	 * The service cannot be bound and is used only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Turns a file's base name into a title: "war.and.peace.pdf" gives "war and peace",
	 * "my_book.v2.pdf" gives "my book.v2", and a name that already has spaces is kept as it is.
	 */
	private static String getBookTitleFromPath(String path)
	{
		String title = FilenameUtils.getBaseName(path);
		if (!title.contains(" ")) // not contain spaces
		{
			if (!title.contains("_")) // not contain underscores
				title = title.replace('.', ' ');
			title = title.replace('_', ' ');
		}

		return title;
	}
	
	private static class BookCoverSize
	{
		public static int defaultWidth;
		public static int defaultHeight;
		
		public int width;
		public int height;

		public BookCoverSize(int width, int height)
		{
			this.width = width;
			this.height = height;
		}
		
		/**
		 * The dimensions are loaded once per process, on the first start command.
		 */
		private static boolean defaultInitialized = false;
		public static void initDefaultSize(Context context)
		{
			if(!defaultInitialized)
			{
				defaultWidth = context.getResources().getDimensionPixelSize(R.dimen.include_book_width);
				defaultHeight = context.getResources().getDimensionPixelSize(R.dimen.include_book_height);
				defaultInitialized = true;
			}
		}

		/**
		 * Scales by the smaller of the two ratios so the result fits inside the default box and
		 * keeps its aspect ratio: with a default of 200x300 and a 600x800 source, the ratios are
		 * 0.333 and 0.375, so the cover becomes 200x266.
		 */
		public static BookCoverSize getScaledSize(int sourceWidth, int sourceHeight)
		{
			double multW = ((double) BookCoverSize.defaultWidth / sourceWidth);
			double multH = ((double) BookCoverSize.defaultHeight / sourceHeight);
			double mult = Math.min(multW, multH);
			return new BookCoverSize((int) (sourceWidth * mult), (int) (sourceHeight * mult));
		}
	}

}
