/*
 * Lets the user browse for book files and pick files to import. It lists one directory, or in
 * recursive mode every readable directory under the start folder, each under its own header. The
 * user can check files whose state is NOT_IMPORTED and pass the checked paths to the listener.
 * Import broadcasts then move rows to IMPORTED or back to NOT_IMPORTED. mFileList backs the
 * adapter, mSelected holds the checked paths, and mMaxSelectedSize counts the importable rows. The
 * listener must be set before onActivityCreated, because loading calls its getState.
 */
package com.evderio.ebookreader.imported;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.imported.FileAdapter.FileState;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class FileBrowserFragment extends Fragment
{
	public  static final String  TAG = "FileBrowser";
	public  static final boolean MULTIIMPORT_ENABLED = true;
	/**
	 * Preference key for the last browsed folder; it is read and written only in non-recursive
	 * mode.
	 */
	public  static final String  PREFS_INITIAL_FOLDER = "initial_folder";

	private List<FileItemBase> mFileList = new ArrayList<FileItemBase>();
	private File         mPath = null;
	private ListView     mFileListView;
	private FileAdapter  mFileListAdapter = null;
	private View         mUpButton;
	private View         mRefreshButton;
	private View         mSelectAllButton;
	private Button       mImportButton;
	private View         mProgressView;
	/**
	 * When true the filter accepts entries without checking readability or hidden status.
	 */
	private boolean      mShowHidden = true;
	/**
	 * Null turns extension filtering off.
	 */
	private List<String> mFilterFileExtension = null;
	/**
	 * In recursive mode subdirectories are scanned instead of shown as rows, and the up button is
	 * hidden.
	 */
	private boolean      mRecursive = false;
	/**
	 * Absolute paths of the checked files, with no duplicates.
	 */
	private List<String> mSelected = new ArrayList<String>();
	/**
	 * Number of listed rows that can still be imported; zero hides select-all, and a match with
	 * mSelected's size turns it into deselect-all.
	 */
	private int          mMaxSelectedSize = 0;
	private FileListLoaderTask mLoaderTask = null;
	private FilePickerListener mListener = null;
	public  static final String EXT_PDF = "pdf";
	public  static final String EXT_EPUB = "epub";
	private Toast        mToast = null;
	
	public static final class BundleKeys
	{
        /**
         * Keys are prefixed with the package name, e.g.
         * "com.evderio.ebookreader.imported.RECURSIVE".
         */
        private static final String PREFIX =
            FileBrowserFragment.class.getPackage().getName() + ".";
		public static final String SHOW_HIDDEN = PREFIX + "SHOW_HIDDEN";
		public static final String FILTER_EXTENSION = PREFIX + "FILTER_EXTENSION";
		public static final String RECURSIVE = PREFIX + "RECURSIVE";

		private BundleKeys() {}
	}

	/**
	 * EpubBooks mode filters to epub only, PdfBooks mode to pdf only, and any other mode allows
	 * both; every mode except Browser scans recursively.
	 */
	public static final FileBrowserFragment newInstance(FilePickerActivity.FilePickerMode mode)
	{
		ArrayList<String> ext = new ArrayList<String>();
		if (mode != FilePickerActivity.FilePickerMode.EpubBooks)
			ext.add(FileBrowserFragment.EXT_PDF);
		if (mode != FilePickerActivity.FilePickerMode.PdfBooks)
			ext.add(FileBrowserFragment.EXT_EPUB);

		Bundle args = new Bundle();
		args.putBoolean(BundleKeys.SHOW_HIDDEN, false);
		args.putStringArrayList(BundleKeys.FILTER_EXTENSION, ext);
		args.putBoolean(BundleKeys.RECURSIVE, mode != FilePickerActivity.FilePickerMode.Browser);

		FileBrowserFragment fragment = new FileBrowserFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_filebrowser, container, false);

		Bundle args = getArguments();
		// Arguments must be read before setInitialDirectory, which depends on mRecursive.
		mShowHidden = args.getBoolean(BundleKeys.SHOW_HIDDEN, false);
		mFilterFileExtension = args.getStringArrayList(BundleKeys.FILTER_EXTENSION);
		mRecursive = args.getBoolean(BundleKeys.RECURSIVE, false);

		setInitialDirectory();

		this.mFileListView = root.findViewById(R.id.fileListView);

		initializeButtons(root);
		// Runs after initializeButtons, since it enables the up button and hides or shows the
		// import and select-all buttons.
		prepareForNewDirectory();

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The spinner is created here because initializeFileListView adds it as the list footer.
		mProgressView = new ProgressBar(getActivity());
		initializeFileListView();
		startFileListLoading();
	}

	@Override
	public void onResume()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ImportService.IntentActionsOutbox.BOOK_IMPORT_FINISHED);
		filter.addAction(ImportService.IntentActionsOutbox.BOOK_IMPORT_FAILED);
		filter.addAction(ImportService.IntentActionsOutbox.ALL_BOOKS_IMPORTED);
		// The receiver is active only between onResume and onPause, so import results sent while
		// paused do not reach the rows.
		getActivity().registerReceiver(mImportedReceiver, filter);
		super.onResume();
	}

	@Override
	public void onPause()
	{
		getActivity().unregisterReceiver(mImportedReceiver);
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		mFileList.clear();
		if (mFileListAdapter != null) {
			mFileListAdapter.notifyDataSetChanged();
		}
		super.onDestroyView();
	}

	private void setInitialDirectory()
	{
		// Defaults to external storage; in non-recursive mode a saved folder overrides it.
		String requestedStartDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		Activity parent = getActivity();
		if (!mRecursive && parent != null)
			requestedStartDir = parent.getPreferences(Context.MODE_PRIVATE).getString(PREFS_INITIAL_FOLDER, requestedStartDir);

		// Fallback order: the requested path if it is a directory, then external storage if it is
		// a readable directory, then "/".
		if (requestedStartDir != null && requestedStartDir.length() > 0)
		{
			File tempFile = new File(requestedStartDir);
			if (tempFile.isDirectory())
				mPath = tempFile;
		}
		if (mPath == null)
		{
			if (Environment.getExternalStorageDirectory().isDirectory()
				&& Environment.getExternalStorageDirectory().canRead())
				mPath = Environment.getExternalStorageDirectory();
			else
				mPath = new File("/");
		}
	}

	private void initializeButtons(View root)
	{
		mUpButton = root.findViewById(R.id.upDirectoryButton);
		mUpButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The parent is found by cutting at the last '/', e.g. "/storage/emulated/0"
				// becomes "/storage/emulated".
				File newPath = new File(mPath.toString().substring(0, mPath.toString().lastIndexOf('/')));
				if (newPath.canRead())
				{
					mPath = newPath;
					prepareForNewDirectory();
					mFileList.clear();
					startFileListLoading();
				}
			}
		});
		mRefreshButton = root.findViewById(R.id.refreshButton);
		mRefreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startFileListLoading();
			}
		});
		mSelectAllButton = root.findViewById(R.id.selectAllButton);
		mSelectAllButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// When every importable row is checked, this press clears the selection. Only
				// CHECKED rows revert, so IN_PROGRESS and IMPORTED rows are left alone.
				if (mSelected.size() == mMaxSelectedSize)
				{
					mSelected.clear();
					for (FileItemBase itemBase: mFileList)
					{
						if (itemBase != null && itemBase instanceof FileItem)
						{
							FileItem item = (FileItem)itemBase;
							if (item.state == FileState.CHECKED)
								item.state = FileState.NOT_IMPORTED;
						}
					}
				}
				else
				{
					// Only NOT_IMPORTED rows are added, so rows that are already checked are not
					// added to mSelected a second time.
					for (FileItemBase itemBase: mFileList)
					{
						if (itemBase != null && itemBase instanceof FileItem)
						{
							FileItem item = (FileItem)itemBase;
							if (item.state == FileState.NOT_IMPORTED)
							{
								mSelected.add(item.fullpath);
								item.state = FileState.CHECKED;
							}
						}
					}
				}
				mFileListAdapter.notifyDataSetChanged();
				updateSelectionButtons();
			}
		});
		mImportButton = root.findViewById(R.id.importButton);
		// Hidden until at least one file is checked.
		mImportButton.setVisibility(View.INVISIBLE);
		mImportButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Checked rows switch to IN_PROGRESS before the list is handed over, and no longer
				// count as importable. mSelected is cleared right after the call, so the listener
				// must use or copy it during the call.
				for (FileItemBase itemBase: mFileList) {
					if (itemBase != null && itemBase instanceof FileItem) {
						FileItem item = (FileItem)itemBase;
						if (item.state == FileState.CHECKED) {
							item.state = FileState.IN_PROGRESS;
							// Keeps the importable count in step; e.g. 5 importable rows with 2
							// sent for import leave 3.
							--mMaxSelectedSize;
						}
					}
				}
				mFileListAdapter.notifyDataSetChanged();

				mListener.onFileListSelected(mSelected);
				mSelected.clear();

				updateSelectionButtons();
			}
		});

		if (mRecursive)
		{
			// In recursive mode the listing already covers the whole tree below the start folder.
			mUpButton.setVisibility(View.GONE);
		}
	}

	private void initializeFileListView()
	{
		mFileListAdapter = new FileAdapter(getActivity(), mFileList);
		// The footer is added before setAdapter.
		mFileListView.addFooterView(mProgressView);
		mFileListView.setFooterDividersEnabled(false);
		mFileListView.setAdapter(mFileListAdapter);
		mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The footer progress view sits at position == size
				if (mFileList.size() == 0 || mFileList.size() <= position)
					return;

				FileItemBase itembase = mFileList.get(position);
				if (itembase instanceof FileItem)
				{
					FileItem item = (FileItem)itembase;
					if (item.fullpath != null)
					{
						File sel = new File(item.fullpath);
						// Clicking a directory opens it; clicking a file toggles its check.
						if (sel.isDirectory() == true)
						{
							if (sel.canRead())
							{
								mPath = new File(sel + "");
								prepareForNewDirectory();
								mFileList.clear();
								startFileListLoading();
							}
							else
							{
								showToast("Path does not exist or cannot be read");
							}
						}
						else if (item.state == FileState.NOT_IMPORTED
							  || item.state == FileState.CHECKED)
						{
							String selPath = sel.getAbsolutePath();
							ELog.v(32201, "File selected: %s", selPath);
							// Asks the listener for the current state, so a file imported since
							// the scan is not checked.
							if (mListener.getState(selPath) == FileState.NOT_IMPORTED)
							{
								// Only the clicked row's checkmark is changed directly; the
								// adapter is not notified.
								View checkmark = view.findViewById(R.id.checkmark);
								// Checking the index first keeps mSelected free of duplicates and
								// makes a second click uncheck the file.
								int pos = mSelected.indexOf(selPath);
								if (pos < 0)
								{
									mSelected.add(selPath);
									item.state = FileState.CHECKED;
									checkmark.setVisibility(View.VISIBLE);
								}
								else
								{
									mSelected.remove(pos);
									item.state = FileState.NOT_IMPORTED;
									checkmark.setVisibility(View.INVISIBLE);
								}
								updateSelectionButtons();
							}
						}
					}
				}
			}
		});
	}

	private void prepareForNewDirectory()
	{
		// The up button is enabled only when the parent, cut at the last '/', can be read.
		File parentPath = new File(mPath.toString().substring(0, mPath.toString().lastIndexOf('/')));
		if (parentPath.canRead())
			mUpButton.setEnabled(true);
		else
			mUpButton.setEnabled(false);

		Activity parent = getActivity();
		if (!mRecursive && parent != null)
		{
			SharedPreferences.Editor prefs = parent.getPreferences(Context.MODE_PRIVATE).edit();
			prefs.putString(PREFS_INITIAL_FOLDER, mPath.getAbsolutePath());
			// commit writes the folder to preferences before returning.
			prefs.commit();
		}

		// Reset the selection for the new directory
		mSelected.clear();
		updateSelectionButtons();
	}

	private void updateSelectionButtons()
	{
		int count = mSelected.size();
		// Shows the count on the button, e.g. "Import 3".
		mImportButton.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
		if (count > 0)
			mImportButton.setText(String.format(Locale.US, "Import %d", count));
		if (mMaxSelectedSize == 0)
		{
			mSelectAllButton.setVisibility(View.GONE);
		}
		else
		{
			mSelectAllButton.setVisibility(View.VISIBLE);
			int drawable;
			int text;
			// E.g. 3 checked out of 3 importable rows shows the deselect-all icon and text.
			if (count == mMaxSelectedSize)
			{
				drawable = R.drawable.importbooks_ic_deselectall2;
				text = R.string.btn_deselect_all;
			}
			else
			{
				drawable = R.drawable.importbooks_ic_selectall2;
				text = R.string.btn_select_all;
			}
			// The layout may supply an icon-only ImageButton or a Button that shows both text and
			// icon.
			if (mSelectAllButton instanceof ImageButton)
			{
				((ImageButton)mSelectAllButton).setImageResource(drawable);
			}
			else
			{
				Button btn = (Button)mSelectAllButton;
				btn.setText(text);
				btn.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
			}
		}
	}

	private void startFileListLoading()
	{
		// A scan still running is cancelled, so it adds no more rows or count to the new one.
		if (mLoaderTask != null)
			mLoaderTask.cancel(false);
		mLoaderTask = new FileListLoaderTask();
		mLoaderTask.execute();
	}

	private class FileListLoaderTask extends AsyncTask<Void, List<FileItemBase>, Void>
	{
		/**
		 * Breadth-first work list: subdirectories are appended at the end and taken from the
		 * front, one directory per loop pass.
		 */
		private Deque<File> mQueue = new LinkedList<File>();
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the scan, emptying the rows, the importable count and
			// the selection.
			mFileList.clear();
			mMaxSelectedSize = 0;
			mFileListAdapter.notifyDataSetChanged();
			mProgressView.setVisibility(View.VISIBLE);
			mSelected.clear();
			updateSelectionButtons();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
				
			mQueue.add(mPath);
			// Each pass publishes one directory's rows; in non-recursive mode nothing is queued,
			// so there is a single pass.
			while (mQueue.isEmpty() == false && !isCancelled())
			{
				List<FileItemBase> files = new ArrayList<FileItemBase>();
				loadFileList(mQueue, files);
				ELog.v(13, "doInBackground [%d]", files.size());
				publishProgress(files);
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(List<FileItemBase>... values) {
			// A directory published just before the scan was cancelled is dropped.
			if (isCancelled())
				return;
			List<FileItemBase> files = values[0];
			mFileList.addAll(files);
			
			mFileListAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// Hides the footer spinner and refreshes the buttons with the final importable count.
			mProgressView.setVisibility(View.GONE);
			updateSelectionButtons();
			super.onPostExecute(result);
		}

		private void loadFileList(Deque<File> queue, List<FileItemBase> container) {
			
			// Takes one directory; a missing, unreadable or hidden directory adds no rows and
			// queues none of its children.
			File path = queue.pollFirst();
			if (path != null && path != null)
			{
				if (path.exists() && path.canRead() && path.isHidden() == false)
				{
					List<FileItem> items= new ArrayList<FileItem>();
					// File.list returns null when the directory cannot be listed.
					String[] fList = path.list(mFilter);
					if (fList != null)
					{
						for (int i = 0; i < fList.length; i++)
						{
							File sel = new File(path, fList[i]);
							boolean isDirectory = sel.isDirectory();
							
							// Recursive mode queues subdirectories without showing them;
							// non-recursive mode shows them as rows and queues nothing.
							if (isDirectory && mRecursive)
							{
								queue.addLast(sel);
							}

							if (!isDirectory || !mRecursive)
							{
								// This runs on the background thread, so the listener's getState
								// is called off the UI thread.
								FileState state = mListener.getState(sel.getAbsolutePath());
								// The full path joins the directory's absolute path and the name
								// with "/"; the receiver later matches this exact string.
								items.add(new FileItem(fList[i], path.getAbsolutePath() + "/" + fList[i],
										getDrawableForFile(sel), isDirectory, state));
								// Files found after cancellation are not counted as importable.
								if (state == FileState.NOT_IMPORTED && !isCancelled())
									++mMaxSelectedSize;
							}
						}
					}
					if (items.size() == 0)
					{
						// Only non-recursive mode shows a placeholder row for an empty directory.
						if (!mRecursive)
							items.add(0, new FileItem("Directory is empty"));
					}
					else
					{
						// Rows are sorted by FileItem's natural ordering.
						Collections.sort(items);
					}

					// In recursive mode a directory with no matching files gets no header.
					if (items.size() > 0 || !mRecursive)
					{
						String curDirString = path.getAbsolutePath();
						container.add(new FileItemHeader(curDirString));
					}
					
					// Combine subdirectory files into one list
					ELog.v(12, "loadFileList: addAll %d", items.size());

					container.addAll(items);
					mFileListView.post(new Runnable() {
						@Override
						public void run() {
							mFileListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}

	/**
	 * File filter by type
	 */
	private FilenameFilter mFilter= new FilenameFilter()
	{
		@Override
		public boolean accept(File dir, String filename)
		{
			File sel = new File(dir, filename);
			// With hidden files shown everything passes; otherwise the entry must be readable and
			// not hidden.
			boolean showReadableFile = mShowHidden ? true : sel.canRead() && !sel.isHidden();
			// Directories pass on that test alone. Files must also end with one of the extensions;
			// e.g. with pdf and epub, "book.epub" passes and "notes.txt" does not.
			if (sel.isFile() && mFilterFileExtension != null)
			{
				if (showReadableFile)
				{
					final String filenameToCheck = sel.getName();
					showReadableFile = false;
					for (final String extension: mFilterFileExtension)
					{
						if (showReadableFile || filenameToCheck.endsWith(extension))
							showReadableFile = true;
					}
				}
			}
			return showReadableFile;
		}
	};

	/**
	 * Sets the callback listener
	 */
	public void setListener(FilePickerListener listener)
	{
        this.mListener = listener;
	}

	  /**
	  * Interface to callback to the host activity.
	  */
    public interface FilePickerListener
    {
    	/**
		 * Retrieves import state of a given file
		 */
    	FileAdapter.FileState getState(String path);

		/**
		 * Initiates import of a single file
		 */
		void onFileSelected(String path);

		/**
		 * Initiates import of several files
		 */
		void onFileListSelected(List<String> paths);

		/**
         * Handle folder selection if it is needed
         */
        void onDirectorySelected(String path);
    }
    
    /** 
     * Method assigns the drawable for each file type
     */
    private int getDrawableForFile(File file)
    {
    	String path = file.getAbsolutePath();
    	// Directories get the folder icon, then files are checked for a pdf or epub ending; any
    	// other file gets a transparent color resource.
    	return file.isDirectory() ? R.drawable.importbooks_ic_folder
    			: path.endsWith(EXT_PDF) ? R.drawable.importbooks_ic_pdf
    			: path.endsWith(EXT_EPUB) ? R.drawable.importbooks_ic_epub
    			: android.R.color.transparent;
    }

    private BroadcastReceiver mImportedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null)
				return;

			final String action = intent.getAction();
			boolean finished = action.equals(ImportService.IntentActionsOutbox.BOOK_IMPORT_FINISHED);
			if (finished
				|| action.equals(ImportService.IntentActionsOutbox.BOOK_IMPORT_FAILED))
			{
				// A matching row is found by comparing this path with the stored full path string.
				String path = intent.getStringExtra(ImportService.IntentData.BOOK_PATH);
				if (path != null)
				{
					for (FileItemBase itemBase: mFileList)
					{
						if (itemBase != null && itemBase instanceof FileItem)
						{
							FileItem item = (FileItem)itemBase;
							if (item.fullpath.equals(path))
							{
								// A file whose import failed counts as importable again.
								if (!finished && item.state != FileState.NOT_IMPORTED)
									++mMaxSelectedSize;
								// A finished import marks the row IMPORTED, and a failed one sets
								// it back to NOT_IMPORTED.
								item.state = finished
										   ? FileState.IMPORTED
										   : FileState.NOT_IMPORTED;
							}
						}
					}
					FileBrowserFragment.this.mFileListView.post(new Runnable() {
						@Override
						public void run() {
							FileBrowserFragment.this.mFileListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
			else if (action.equals(ImportService.IntentActionsOutbox.ALL_BOOKS_IMPORTED))
			{
				// Every row still IN_PROGRESS is marked IMPORTED.
				for (FileItemBase itemBase: mFileList)
				{
					if (itemBase != null && itemBase instanceof FileItem)
					{
						FileItem item = (FileItem)itemBase;
						if (item.state == FileState.IN_PROGRESS)
							item.state = FileState.IMPORTED;
					}
				}
				mFileListAdapter.notifyDataSetChanged();
			}
		}
	};

	protected void showToast(String message)
	{
		if (this.mToast != null)
		{
			// Cancels the previous toast so a new message replaces it instead of waiting behind
			// it.
			this.mToast.cancel();
		}
		this.mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
		this.mToast.show();
	}
}
