/*
 * Shows a file browser fragment that lets the user pick book files and hands each pick to
 * ImportService. Menu modes update the caption and swap in a new fragment filtered for PDF, EPUB,
 * all books or plain browsing. The fragment reports picks, and asks for each file's import state,
 * through mResultListener, which is set on every new fragment and again on each resume. While the
 * activity is resumed, a broadcast receiver waits for the prioritized import to finish. It then
 * opens the book, or shows an error on the bookshelf, and closes the picker.
 */
package com.evderio.ebookreader.imported;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.BaseActivity;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.widgets.FilepickerMenuWidget;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class FilePickerActivity extends BaseActivity
{
	public static final String PARAM_RETURN_FILE = "return_file";
	public static final String PARAM_RETURN_DIRECTORY = "return_directory";

	public enum FilePickerMode {
		Browser,
		AllBooks,
		PdfBooks,
		EpubBooks
	}
		
	public static final String BUNDLE_BASE_PATH = "base_path";
	
	private FileBrowserFragment mFragment = null;
	private String mFragmentTag;
	private FilepickerMenuWidget mMenuWidget;
	private TextView mTitle;
		
	/**
	 * Plain launch with no extras, so the picker opens in browser mode.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, FilePickerActivity.class);
		context.startActivity(intent);
	}
		
	/**
	 * Each mode sets the caption and builds a fresh fragment for its filter, since newInstance is
	 * passed as true.
	 */
	private FilepickerMenuWidget.FilepickerMenuClickListener mModeListener = new FilepickerMenuWidget.FilepickerMenuClickListener() {
		
		@Override
		public void modePdf() {			
			mTitle.setText(getResources().getString(R.string.filepicker_pdf));
			setFragment("FileBrowser", true, FilePickerMode.PdfBooks);
		}
		
		@Override
		public void modeEpub() {
			mTitle.setText(getResources().getString(R.string.filepicker_epub));
			setFragment("FileBrowser", true, FilePickerMode.EpubBooks);
		}
		
		@Override
		public void modeBrowser() {
			mTitle.setText(getResources().getString(R.string.filepicker_browser));
			setFragment("FileBrowser", true, FilePickerMode.Browser);
		}

		@Override
		public void modeAll() {
			mTitle.setText(getResources().getString(R.string.filepicker_all));
			setFragment("FileBrowser", true, FilePickerMode.AllBooks);
		}
	};
	
	private FileBrowserFragment.FilePickerListener mResultListener = new FileBrowserFragment.FilePickerListener() {
		
		@Override
		public void onFileSelected(String filename) {
			ImportService.startImport(FilePickerActivity.this, filename);
		}
		
		@Override
		public void onDirectorySelected(String directory) {
		}

		// Directories cannot be imported, so they are UNAVAILABLE. A file already among the
		// current user's books is IMPORTED, one still queued in ImportService is IN_PROGRESS, and
		// any other file is NOT_IMPORTED.
		@Override
		public FileAdapter.FileState getState(String filename) {
			File file = new File(filename);
			FileAdapter.FileState result;
			if(file.isDirectory()) {
				result = FileAdapter.FileState.UNAVAILABLE;
			}
			else {
				if(BooksContract.userHasBook(FilePickerActivity.this, UsersContract.getCurrentUserLogin(), filename)) {
					result = FileAdapter.FileState.IMPORTED;
				}
				else {
					result = ImportService.isBookInProgress(filename) ? FileAdapter.FileState.IN_PROGRESS : FileAdapter.FileState.NOT_IMPORTED;
				}
			}
			return result;
		}

		@Override
		public void onFileListSelected(List<String> filenames) {
			// One file goes through the single-path call and several go as one array. An empty
			// list starts nothing.
			if(filenames.size() == 1) {
				ImportService.startImport(FilePickerActivity.this, filenames.get(0));
			}
			else if(filenames.size() > 1) {
				String[] files = new String[filenames.size()];
				ImportService.startImport(FilePickerActivity.this, filenames.toArray(files));
			}
		}
	};
	
	private BroadcastReceiver mImportReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( intent != null) {
				String action = intent.getAction();
				// A finished import opens the new book by id, then closes the picker. A missing id
				// reaches readBook as "-1", the getLongExtra default.
				if ((action.equals(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FINISHED))) {
					long bookId = intent.getLongExtra(ImportService.IntentData.BOOK_ID, -1);
				    Library.getInstance(context).readBook(String.valueOf(bookId), FilePickerActivity.this);
				    finish();
			    }
				else if ((action.equals(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FAILED))) {
				    ErrorMsgManager.ErrorType error;
					Serializable data = intent.getSerializableExtra(ImportService.IntentData.ERROR_REASON);
					ImportService.ErrorReason reason;
					// A missing reason, UNKNOWN or BOOK_CORRUPTED maps to BOOK_WONT_OPEN, and any
					// other reason is reported as no space on the device. The cast runs inside the
					// condition only after the null check, so reason is assigned before it is
					// compared.
					if (   (data == null)
					    || ((reason = (ImportService.ErrorReason)data) == ImportService.ErrorReason.UNKNOWN)
					    || (reason == ImportService.ErrorReason.BOOK_CORRUPTED) ) {
						error = ErrorMsgManager.ErrorType.BOOK_WONT_OPEN;
					}
					else {
						error = ErrorMsgManager.ErrorType.NO_SPACE_ON_DEVICE;
					}
					// Hands the error to the bookshelf launcher, then closes the picker.
					BookShelfLauncher.startAndShowError(context, error);
				    finish();
				}
			}
		}
	};
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filepicker);
		
		mMenuWidget = new FilepickerMenuWidget(FilePickerActivity.this, mModeListener, savedInstanceState);
		
		// process back-button
		View btn1 = findViewById(R.id.button1);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Back reports RESULT_CANCELED to any caller before closing.
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		// process menu-button
		ImageButton btn2 = findViewById(R.id.button2);
		btn2.setVisibility(View.VISIBLE);
		btn2.setImageResource(R.drawable.selector_btn_overflow);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mMenuWidget.switchMenu();
			}
		});
		
		mTitle = findViewById(R.id.textViewCaption);
		mTitle.setText(getResources().getString(R.string.filepicker_browser));
		setFragment("FileBrowser", true, FilePickerMode.Browser);
	}
	
	@Override
	protected void onResume() {
		// Reattaches the result listener to the current fragment on each resume.
		if(mFragment != null) mFragment.setListener(mResultListener);
		
        IntentFilter filter = new IntentFilter();
        filter.addAction(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FINISHED);
        filter.addAction(ImportService.IntentActionsOutbox.BOOK_IMPORT_PRIORITIZED_FAILED);
        // The receiver is registered here and removed in onPause, so import results are only
        // handled while the picker is resumed.
        this.registerReceiver(mImportReceiver, filter);

		super.onResume();
	}
	
	@Override
	protected void onPause() {
        try {
            this.unregisterReceiver(mImportReceiver);
        } catch (IllegalArgumentException e) {
           // mImportReceiver is not registered; nothing to do
        }
		super.onPause();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the same menu as the overflow button, and the event still
		// goes on to the superclass.
		switch (keyCode) {
		
		// process menu-button
		case KeyEvent.KEYCODE_MENU:
			mMenuWidget.switchMenu();
	     break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * Replaces the container's fragment with a new one under tag, or reuses the fragment already
	 * registered under tag when newInstance is false and one exists. On success mFragment holds
	 * the shown fragment, which then gets mResultListener.
	 */
	private void setFragment(String tag, boolean newInstance, FilePickerMode filter) {
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		mFragmentTag = tag;
		
		FileBrowserFragment fr = (FileBrowserFragment)getSupportFragmentManager().findFragmentByTag(mFragmentTag);
		// Every call in this file passes newInstance as true, so a fresh fragment is made each
		// time.
		if(fr == null || newInstance) {
			try {
				mFragment = FileBrowserFragment.newInstance(filter);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			tr.replace(R.id.container, mFragment, mFragmentTag);
		}
		else {
			mFragment = fr;
		}
		  
		tr.commit();
		mFragment.setListener(mResultListener);
	}
}
