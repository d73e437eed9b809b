/*
 * Shows a PDF book page by page in a ReaderView and ties it to a top bar, a slider menu, search
 * bars, a highlight panel and the book library. Key presses and centre taps go through
 * changeBarsState into the BarsState table, and setNewBarsState then refreshBarsVisibility turn
 * the chosen state into view visibility. onCreate must call initSearch, initReadingBook, the
 * progress bar lookup and initProgressDialog before initReader, because initReader and its
 * listeners use those fields. saveState persists the page, zoom and reading time on pause.
 * composeSyncReadingPlace and moveToProgress convert between a page index and a 0..1,000,000
 * document-height cursor; sync storage and the CHANGE_PAGE broadcast use that cursor.
 */
package com.jalvator.ebooks.ebookreader.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import biz.valnonix.epub3reader.utils.ELog;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.IOnPdfUpdateListener;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.bookslider.ITopBarListener;
import com.evderio.ebookreader.bookslider.PdfSliderMenu;
import com.evderio.ebookreader.bookslider.SliderMenuListener;
import com.evderio.ebookreader.bookslider.TopBarControler;
import com.evderio.ebookreader.constants.IntentKey;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.PdfBook;
import com.evderio.ebookreader.library.SQLiteLibrary;
import com.evderio.ebookreader.library.TextCursor;
import com.evderio.ebookreader.network.onlinesync.OnlineSync;
import com.evderio.ebookreader.social.FacebookActivity;
import com.evderio.ebookreader.social.SharingUtils;
import com.evderio.ebookreader.widgets.AlertDialog;
import com.cyneren.ebooks.ebookreader.library.EBookPdfReaderBookmarksActivity;
import com.cyneren.ebooks.ebookreader.library.dialogs.BrightnessDialog;
import com.cyneren.ebooks.ebookreader.library.dialogs.PdfNoteCommonDialog;
import com.cyneren.ebooks.ebookreader.library.dialogs.SocialSharingDialog;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;
import com.cyneren.ebooks.ebookreader.utils.Log;
import com.cyneren.ebooks.ebookreader.utils.NoWhiteSpacesTextWatcher;
import com.jalvator.ebooks.ebookreader.adapters.PdfPageAdapter;
import com.jalvator.ebooks.ebookreader.model.Decoder;
import com.jalvator.ebooks.ebookreader.model.PdfBookmark;
import com.jalvator.ebooks.ebookreader.widgets.CustomProgressBar;
import com.jalvator.ebooks.ebookreader.widgets.ReaderSingleTapListener;
import com.jalvator.ebooks.ebookreader.widgets.ReaderView;
import com.belnevo.ebookreader.utils.ScreenOrientation;

import java.text.DecimalFormat;
import java.util.List;

import org.melrodex.droids.mupdf.codec.MuPdfDocument;
import org.geometerplus.android.util.UIUtil;

public class PdfActivity extends BaseBookActivity implements IOnPdfUpdateListener, ITopBarListener, SocialSharingDialog.SocialSharingListener, SocialSharingDialog.FacebookListener
{
	/**
	 * Broadcast actions handled by PdfChangePageReceiver. CHANGE_PAGE is public so other code can
	 * build the intent; its DATA_TEXTCURSOR extra carries the target position.
	 */
	private static final String BOOK_LOADED = "BOOK_LOADED_PDF";
	public static final String CHANGE_PAGE = "CHANGE_PAGE_PDF";
	private static final String SHOULD_REDRAW_PAGE = "SHOULD_REDRAW_PAGE_PDF";

	/**
	 * Event ids passed to changeBarsState; they only need to be distinct from each other.
	 */
	private static final int BACK_KEY = 1;
	private static final int MENU_KEY = 2;
	private static final int SEARCH_KEY = 4;
	private static final int TOUCH_CENTER = 3;

	private static final int NO_INDEX = -1;

	/**
	 * Request codes matched in onActivityResult; the sharing activity uses the separate literal
	 * 300.
	 */
	private static final int REQUEST_CODE_OUTLINE = 1;
	private static final int REQUEST_CODE_BOOKMARKS = 2;

	private TopBarControler				mTopBarControler;
	private FrameLayout		mBottomBar;
	private RelativeLayout	mNavigationSearchBar;
	private RelativeLayout	mSearchBar;

	private EditText		mSearchText;
	private ImageButton		mSearchButton;
	private Toast			mToast;

	private ImageButton		mSearchNavigationPreviousButton;
	private ImageButton		mSearchNavigationNextButton;

	/**
	 * Current bar layout; refreshBarsVisibility derives every bar's visibility from it alone.
	 */
	private BarsState		mBarsState;
	private ReaderView		mReaderView;
	/**
	 * True from the search listener's onStart until onStop or onComplete; search() does nothing
	 * while it is set, so searches cannot overlap.
	 */
	private volatile boolean mSearching;
	/**
	 * Page index where the latest search typed in the field began; the return button jumps back to
	 * it.
	 */
	private int mStartPageForSearch;

	private static final String PREF_NIGHT_MODE = "PREF_NIGHT_MODE";
	private static final String PREF_ROTATION_LOCK = "PREF_ROTATION_LOCK";
	/**
	 * Milliseconds to wait before showing the search progress dialog, so a search that stops
	 * sooner never shows it.
	 */
	private static final int SEARCH_PROGRESS_DELAY = 200;

	private LinearLayout	mHighLightPanel;
	private ProgressDialogX mProgressDialog;
	/**
	 * Scale of the sync cursor: a position is the fraction of total document height times this
	 * value, so 0 is the top and 1,000,000 the end.
	 */
	private static final int READING_PLACE_MAX_PROGRESS = 1000000;
	/**
	 * Only created for view intents, so onDestroy uses its non-null value as the sign that both
	 * receivers were registered.
	 */
	private PdfChangePageReceiver mChangePageReceiver;
	private IntentFilter mChangePageReceiverFilter;
	PdfPageAdapter mAdapter;
	Decoder mDecoder;
	private MuPdfDocument mDocument;
	/**
	 * Set when the sharing dialog opens; the next back key only clears it instead of acting, and
	 * sharing results also clear it.
	 */
	private boolean mBackKeyLocked;
	/**
	 * Set by the decoder's onError; onRestart then skips reloading highlights.
	 */
	private boolean mErrorToOpenDocument;
	/**
	 * Bound to the thread that builds the activity; used to delay showing the search progress
	 * dialog.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Closes this reader when the reader-finish action arrives, via the overridden finish() so the
	 * reading place is still synced.
	 */
	private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.evderio.ebookreader.ACTIVITY_FINISH_READER".equals(intent.getAction())) {
				PdfActivity.this.finish();
			}
		}
	};
	private CustomProgressBar mCustomProgressBar;
	/**
	 * Set in onResume; saveState adds the time since then to the book's reading time.
	 */
	private long mStartReading;
	private PdfBook mReadingBook;
	/**
	 * Gate for slider menu buttons, set again in onResume; cleared when a button leaves the screen
	 * (finish, outline) so further taps are ignored.
	 */
	private boolean mProcessSliderButtons;
	private PdfSliderMenu mPdfSliderMenu;
	/**
	 * Tells this activity's own receiver that setup has finished, which is one of the two
	 * conditions for a pending CHANGE_PAGE move.
	 */
	private static void sendBookLoadedBroadcast(Context context) {
		Intent i = new Intent(BOOK_LOADED);
		context.sendBroadcast(i);
	}

	/**
	 * Public entry point that makes a running reader re-read and repaint the highlights of the
	 * displayed page.
	 */
	public static void sendShouldRedrawPage(Context context) {
		Intent i = new Intent(SHOULD_REDRAW_PAGE);
		context.sendBroadcast(i);
	}
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Marks the help overlay view for the base activity.
		setGuideViewId( R.id.helpbar );

		mBarsState = BarsState.NoBars;

		Intent intent = getIntent();

		// take the action from the intent
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			mTopBarControler = TopBarControler.createFromParentView( findViewById(R.id.topbar), this, true );

			mChangePageReceiver = new PdfChangePageReceiver();
			mChangePageReceiverFilter = new IntentFilter();
			mChangePageReceiverFilter.addAction(CHANGE_PAGE);
			mChangePageReceiverFilter.addAction(BOOK_LOADED);
			mChangePageReceiverFilter.addAction(SHOULD_REDRAW_PAGE);
			// Receives CHANGE_PAGE, BOOK_LOADED and SHOULD_REDRAW_PAGE; onDestroy unregisters it.
			registerReceiver(mChangePageReceiver, mChangePageReceiverFilter);

			IntentFilter finishFilter = new IntentFilter();
			finishFilter.addAction("com.evderio.ebookreader.ACTIVITY_FINISH_READER");
			registerReceiver(mFinishReceiver, finishFilter);

			// initSearch must come first because it finds mSearchBar, mNavigationSearchBar and
			// mSearchText, which the bar logic and the reader's listeners use.
			initSearch( );
			initReadingBook( intent );


			ELog.cvar("Book id", mReadingBook.getId());
			ELog.cvar("Book title", mReadingBook.getTitle());
			ELog.cvar("Book path", mReadingBook.getPath());
			ELog.cvar("Book type", "pdf");

			// Must be found before initReader, which sets its current value.
			mCustomProgressBar = (CustomProgressBar) findViewById(R.id.custom_progress_bar);

			initProgressDialog();


			// Builds the adapter, the decoder and every reader listener; it needs mReadingBook and
			// the progress dialog to be ready.
			initReader( intent.getData().getEncodedPath() );

			TextView textLeft = (TextView)findViewById(R.id.i_help_left);
			// The help icons are shown rotated 90 degrees through rotateDrawable.
			textLeft.setCompoundDrawablesWithIntrinsicBounds(null, rotateDrawable(getResources().getDrawable(R.drawable.help_btn_left_enabled), 90f), null, null);
			TextView textRight = (TextView)findViewById(R.id.i_help_right);
			textRight.setCompoundDrawablesWithIntrinsicBounds(null, rotateDrawable(getResources().getDrawable(R.drawable.help_btn_right_enabled), 90f), null, null);

			initHighlightPanel();
		}
		else
		{
			finish();
		}

		Log.POINT();

	}

	/**
	 * Wires the highlight panel: confirm saves the edited highlight under the book id parsed as a
	 * long, cancel drops it; both leave highlight mode and go back to the bar state of normal
	 * reading.
	 */
	private void initHighlightPanel()
	{
		mHighLightPanel = (LinearLayout) findViewById(R.id.highlight_bottom_panel);
		ImageButton includeHighlightConfirm = (ImageButton) findViewById(R.id.include_highlight_confirm);
		includeHighlightConfirm.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				mReaderView.saveEditHighLight(Long.parseLong(mReadingBook.getID()));
				mReaderView.setHighLightMode(false);
				mReaderView.refreshHighLight();
				mTopBarControler.setHighLightButtonState(false);
				reconcileActivityStateByHighLightState();
				// Orientation was locked when highlight mode began;
				// reconcileActivityStateByHighLightState above has already unlocked it, and this
				// call repeats that.
				ScreenOrientation.unlock(PdfActivity.this);

			}
		});
		ImageButton includeHighlightCancel = (ImageButton) findViewById(R.id.include_highlight_cancel);
		includeHighlightCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				mReaderView.removingEditingHighLight();
				mReaderView.setHighLightMode(false);
				mReaderView.refreshHighLight();
				mTopBarControler.setHighLightButtonState(false);
				reconcileActivityStateByHighLightState();

			}
		});
	}

	/**
	 * Sets up the reader view, its adapter and decoder, and the listeners for decoding,
	 * highlighting, long press and search, then restores the last page and sends BOOK_LOADED.
	 */
	private void initReader(String path)
	{
		final int lastOpenPage;
		// The library stores pages 1-based (saveState writes index+1), and 0 means none is stored;
		// so a stored 5 opens index 4 and a stored 0 opens index 0.
		if (mReadingBook.getLastOpenPage() == 0) {
            lastOpenPage = 0;
        }
        else {
            lastOpenPage =  (mReadingBook.getLastOpenPage()-1);
        }

		// Runs when decoding ends. On success it keeps the document, sizes both progress
		// indicators to the page count and restores the saved zoom. On failure it flags the error,
		// and only the open-document error shows the won't-open dialog.
		Decoder.DecoderListener<MuPdfDocument> decoderListener = new Decoder.DecoderListener<MuPdfDocument>() {
			@Override
			public void onCompleted(MuPdfDocument result) {
				mDocument = result;
				mProgressDialog.setMax(mDocument.getPageCount());
				mCustomProgressBar.setMaxValue(result.getPageCount());

				if (mPdfSliderMenu != null) {
					mPdfSliderMenu.update(lastOpenPage);
					mPdfSliderMenu.update();
				}

				mReaderView.setScale(mReadingBook.getZoom());
				mReaderView.requestLayout();

				ELog.v( 10024, "onCompleted loaded book" );
			};

			@Override
			public void onError(int code) {
				super.onError(code);
				mErrorToOpenDocument = true;
				if(code == Decoder.ERROR_TO_OPEN_DOCUMENT)
				showDialog(ErrorMsgManager.ErrorType.BOOK_WONT_OPEN.ordinal());
			}

			@Override
			public int getPriority() {
				return Decoder.HIGH_PRIORITY;
			}
		};

		mReaderView = (ReaderView) findViewById(R.id.readerview);


		// Bars are hidden while a highlight handle is dragged and the highlight menu comes back
		// when dragging stops; the note button is disabled while a highlight is being made.
		mReaderView.setHighLightListener(new ReaderView.HighLightListener() {
			@Override
			public void onStopMovingHL() {
				setNewBarsState(BarsState.TopAndBottomHighLightMenu);
			}

			@Override
			public void onStopHL() {
				mTopBarControler.setEnabledNoteButtonState(true);
			}

			@Override
			public void onStartMovingHL() {
				setNewBarsState(BarsState.NoBarsHighLight);
			}

			@Override
			public void onStartHL() {
				reconcileActivityStateByHighLightState();
				mTopBarControler.setEnabledNoteButtonState(false);
			}
		});

		// The adapter receives this device-derived string with its dashes removed as the document
		// password.
		String password = EB20Decipher.getInstance().getRequestStringID(this).replace("-", "");
		mReaderView.setOrientation(ScreenOrientation.getModeByOrientation(getResources().getConfiguration().orientation));
		mAdapter = new PdfPageAdapter(this, mReadingBook, password, decoderListener);

		mDecoder =  mAdapter.getDecoder();
		// Must follow the adapter's creation, since it writes the saved day or night setting into
		// the adapter.
		readDayNightSettings();
		mReaderView.setAdapter(mAdapter);
		mCustomProgressBar.setCurrentValue(lastOpenPage);
		// Restores the page and the in-page offsets stored for the book.
		mReaderView.setCurrentViewIndex(lastOpenPage, mReadingBook.getPercentX(), mReadingBook.getPercentY());


		initSliderMenu();

		ELog.v( 10024, "sendBookLoadedBroadcast" );
		// Sent once setup finishes, so the receiver notes that pages are ready. mDocument may
		// still be null until onCompleted, in which case a pending page move waits.
		sendBookLoadedBroadcast(this);

		mReaderView.setReaderSingleTapListener(new ImplReaderSingleTapListener());

		mReaderView.setOnUpdateListener(this);

		// A long press turns on the top bar's highlight button and switches the activity into
		// highlight state.
		mReaderView.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{

				mTopBarControler.setHighLightButtonState(true);
				reconcileActivityStateByHighLightState();
				return true;
			}
		});

		mReaderView.setSearchListener(new ReaderView.SearchListener()
		{
			@Override
			public void onStop()
			{
				// Cancelling also marks ProgressDialogX cancelled, so a delayed show still pending
				// is skipped.
				mProgressDialog.cancel();

				mSearching = false;

			}

			@Override
			public void onStart()
			{

				mSearching = true;

				// A running search always shows the bottom navigation bar and hides the keyboard.
				if (mBarsState != BarsState.BottomSerchMenu)
				{
					setNewBarsState(BarsState.BottomSerchMenu);
					hideKeyboard();
				}

				// Clears the cancel flag left by the previous search before scheduling the delayed
				// show.
				mProgressDialog.resetCancel();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!mProgressDialog.isCancelled()) {
							mProgressDialog.show();
						}
					}
				}, SEARCH_PROGRESS_DELAY);


			}

			@Override
			public void onProgress(int progress)
			{
				mProgressDialog.setProgress(progress);

			}

			@Override
			public void onError(int code)
			{
				// Code 4 is ignored; any other code shows the not-found message, turns search off
				// and hides all bars.
				if (code != 4)
				{
					UIUtil.showErrorMessage(PdfActivity.this, "textNotFound");
					mDecoder.setSearchEnabled(false);
					setNewBarsState(BarsState.NoBars);
				}



			}

			@Override
			public void onComplete()
			{
				// On success the navigation bar is made visible directly, without changing
				// mBarsState.
				mNavigationSearchBar.setVisibility(View.VISIBLE);
				mSearching = false;

			}

		});


	}

	/**
	 * The slider menu lives in the bottom menu container and drives the reader view; its button
	 * clicks go to ImplSliderMenuListener.
	 */
	private void initSliderMenu( )
	{
		mBottomBar = (FrameLayout) findViewById( R.id.menu_container );

		mPdfSliderMenu = new PdfSliderMenu( this, mBottomBar, mReaderView );
		mPdfSliderMenu.setSliderMenuListener( new ImplSliderMenuListener() );
	}

	/**
	 * Takes the book from the intent and replaces its zoom with the value stored in the library.
	 */
	private void initReadingBook(Intent intent)
	{
		mReadingBook = (PdfBook) intent.getSerializableExtra(IntentKey.readingBook.name());
		mReadingBook.setZoom(Library.getInstance(this).getZoomByBookId(mReadingBook.getID()));
	}

	/**
	 * Finds the search views and wires close, return, previous, next, the text field and the
	 * search button, then loads the book with its stored page and zoom.
	 */
	private void initSearch() {
		mSearchBar = (RelativeLayout) findViewById(R.id.searchbar);

		mNavigationSearchBar = (RelativeLayout) findViewById(R.id.text_search_navigation_bar);

		ImageButton textSearchNavigationCloseButton = (ImageButton) findViewById(R.id.dialog_text_search_navigation_close_button);
		textSearchNavigationCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Close turns search off and hides all bars, staying on the page reached by the
				// search.
				mDecoder.setSearchEnabled(false);
				setNewBarsState(BarsState.NoBars);
				mReaderView.forceLayout();

			}
		});

		ImageButton textSearchNavigationReturnButton = (ImageButton) findViewById(R.id.dialog_text_search_navigation_return_button);
		textSearchNavigationReturnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mDecoder.setSearchEnabled(false);

				mReaderView.setDisplayedViewIndex(mStartPageForSearch, true);

				setNewBarsState(BarsState.NoBars);
				mReaderView.forceLayout();

			}
		});

		mSearchNavigationPreviousButton = (ImageButton) findViewById(R.id.dialog_text_search_navigation_previous_button);
		mSearchNavigationPreviousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Previous and next search again from the current position, direction -1 or +1,
				// with the field's current text.
				search(-1, mSearchText.getText().toString());
			}
		});

		mSearchNavigationNextButton = (ImageButton) findViewById(R.id.dialog_text_search_navigation_next_button);
		mSearchNavigationNextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				search(+1, mSearchText.getText().toString());
			}
		});
		mSearchText = (EditText) findViewById(R.id.search_edit_text);
		mSearchText.addTextChangedListener(new NoWhiteSpacesTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				// Keeps the decoder's pattern equal to the field after every edit;
				// onConfigurationChanged reads it back from there.
				mDecoder.setSearchPattern(s.toString());
			}
		});
		mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean key = false;
				// && binds tighter than ||, so any of the three IME actions triggers a search, and
				// so does an Enter key-down event.
				if (actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				{
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mSearchText.getApplicationWindowToken(), 0);
					onSearch();
					key = true;
				}
				return key;
			}
		});
		mSearchButton = (ImageButton) findViewById(R.id.search_button);
		mSearchButton.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (v.equals(mSearchButton))
				{
					if (hasFocus)
					{

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(2, 0);
					}
				}
			}
		});
		mSearchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSearch();
			}
		});
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			mReadingBook = (PdfBook) intent.getSerializableExtra(IntentKey.readingBook.name());

			// The first element of the library's array is the stored last page, in its 1-based
			// form.
			mReadingBook.setLastOpenPage(Library.getInstance(this).getLastOpenedPageNumberBookId(mReadingBook.getID())[0]);
			mReadingBook.setZoom(Library.getInstance(this).getZoomByBookId(mReadingBook.getID()));
		}
		else
		{
			finish();
		}
		mSearching = false;

	}

	/**
	 * Refreshes the top bar for the current page, applies the saved orientation lock, enables the
	 * slider buttons and starts the reading-time clock.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		updateTopbar();
		updateOrientationLock();

		mProcessSliderButtons = true;
		mStartReading = System.currentTimeMillis();
	}

	@Override
	protected void onRestart()
	{
		// Reloads highlights from the decoder's document and repaints them, except after an open
		// error.
		if(!mErrorToOpenDocument) {
			mReaderView.getAdapter().getDecoder().getDocument().loadHighlights();
			mReaderView.refreshHighLight();
		}
		super.onRestart();
	}

	/**
	 * Reapplies orientation to the reader, resizes the slider menu and puts the decoder's search
	 * pattern back into the text field.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(newConfig.orientation);
		mReaderView.post( mReaderView );
		mReaderView.setOrientation(ScreenOrientation.getModeByOrientation(newConfig.orientation));
		mPdfSliderMenu.updateMenuSize( this );
		final String searchPattern = mDecoder.getSearchPattern();
		mSearchText.setText(searchPattern);
		mReaderView.configurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onPause()
	{
		// State is saved before any running search is cancelled.
		saveState();
		mDecoder.cancelSearch();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		// Asks the bookshelf side to close the reader each time this activity stops.
		BookShelfLauncher.requestToCloseReader( getApplicationContext(), true );
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// Both receivers were registered only when mChangePageReceiver was created, so they are
		// unregistered together here with the adapter closed.
		if (mChangePageReceiver != null) {
			unregisterReceiver(mFinishReceiver);
			unregisterReceiver(mChangePageReceiver);
			mAdapter.close();
		}
		super.onDestroy();
	}

	/**
	 * Persists zoom, page, in-page offsets, a readable progress string and the reading time.
	 * Example: displayed index 9 of 250 pages gives page 10 and 10*100/250 = 4.0, stored as "Page
	 * 10 of 250 (4.0%)".
	 */
	private void saveState()
	{
		mReadingBook.setZoom(mReaderView.getScale());
		Library.getInstance(this).updateZoom(mReadingBook, mReaderView.getScale());


		final int lastOpeningPageNumber = mReaderView.getDisplayedViewIndex() + 1;
		Library.getInstance(this).updateCurrentOpenPage(mReadingBook, lastOpeningPageNumber, mReaderView.getPercentX(), mReaderView.getPercentY());


		DecimalFormat floatFormat = new DecimalFormat("#0.0");
		final float percent = lastOpeningPageNumber * 100 / (float) mReaderView.getAdapter().getCount();
		String page = "Page " + String.valueOf(lastOpeningPageNumber) + " of " + String.valueOf(mReaderView.getAdapter().getCount()) + " (" + floatFormat.format(percent) + "%)";
		mReadingBook.setCurrentPage(page);

		// Math.abs keeps the added time non-negative if the clock went backwards.
		mReadingBook.setTimeReading(mReadingBook.getTimeReading() + Math.abs(System.currentTimeMillis() - mStartReading));
		Library.getInstance(this).updateBook(mReadingBook);
	}

	/**
	 * Picks the next bar state from the current state's table column for the event. A -1 entry
	 * yields null, which falls back to NoBars. Example: NoBars plus a centre tap gives index 2,
	 * TopAndBottomMenu; a second tap gives 0, NoBars.
	 */
	private void changeBarsState(final int eventId)
	{
		BarsState newState = null;

		switch (eventId)
		{
			case BACK_KEY:
				// Leaving the bottom search bar with back also turns decoder search off.
				if (mBarsState == BarsState.BottomSerchMenu)
				{
					mDecoder.setSearchEnabled(false);
				}

				newState = mBarsState.onBack();
				break;
			case MENU_KEY:
				// The menu key leaves the bars unchanged while highlighting.
				if(mReaderView.isHighLightMode())
				{
					newState = mBarsState;

				}
				else
				{
				newState = mBarsState.onMenu();
				}
			break;
			case TOUCH_CENTER:
			{
				newState = mBarsState.onTouchCenter();


			}
				break;
			case SEARCH_KEY:
				newState = mBarsState.onSearchKey();

				break;
		}

		if (newState != null)
		{

			setNewBarsState(newState);
		}
		else
		{
			setNewBarsState(BarsState.NoBars);
		}
	}

	/**
	 * Stores the state and updates views; the keyboard is hidden for every state but
	 * TopSearchMenu, which needs it for typing.
	 */
	private void setNewBarsState(BarsState newBarsState)
	{
		mBarsState = newBarsState;

		if (newBarsState != BarsState.TopSearchMenu)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchBar.getWindowToken(), 0);
		}

		refreshBarsVisibility();
	}

	private void refreshBarsVisibility()
	{
		// The bottom menu and the page progress bar share the bottom edge, so one is always hidden
		// when the other shows.
		if (mBarsState.isShowBottomMenu())
		{
			mBottomBar.setVisibility(View.VISIBLE);

			mCustomProgressBar.setVisibility(View.GONE);
		}
		else
		{
			mBottomBar.setVisibility(View.GONE);

			mCustomProgressBar.setVisibility(View.VISIBLE);
		}
		if (mBarsState.isShowTopMenu())
		{
			mTopBarControler.show();
		}
		else
		{
			mTopBarControler.hide();
		}

		if (mBarsState.isShowTopSearchMenu())
		{
			mSearchBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mSearchBar.setVisibility(View.GONE);
		}

		if (mBarsState.isShowBottomSearchMenu())
		{
			mNavigationSearchBar.setVisibility(View.VISIBLE);
		}
		else
		{
			mNavigationSearchBar.setVisibility(View.GONE);
		}
		if (mBarsState.isShowBottomHighLightMenu())
		{
			mHighLightPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			mHighLightPanel.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		// A back press while locked only clears the lock and reports it unhandled, without
		// reaching the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK && mBackKeyLocked)
		{
			mBackKeyLocked = false;
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}

	@Override public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean processed = true;

		// The menu key is matched on the event's key code and returns true without calling the
		// base class.
		if(KeyEvent.KEYCODE_MENU == event.getKeyCode())
		{
			changeBarsState(MENU_KEY);
		}
		else
		{
			switch (keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					if (mBackKeyLocked) {
						mBackKeyLocked = false;
						return false;
					}
					// Back first closes open bars; it finishes the activity only from NoBars.
					if (mBarsState != BarsState.NoBars)
					{
						changeBarsState(BACK_KEY);
						return false;
					}
					else
					{
						finish();
						return true;
					}

				case KeyEvent.KEYCODE_SEARCH:
					changeBarsState(SEARCH_KEY);

					// The keyboard is shown only if the search key led to the top search bar.
					if (mBarsState == BarsState.TopSearchMenu)
					{
						showSoftKeyboardForSearch();
					}
					else
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
					}

					break;
			}

			processed = super.onKeyUp(keyCode, event);
		}

		return processed;
	}

	private void showToastNotImplementedYet()
	{
		Toast.makeText(this, getString(R.string.not_implemented_yet), Toast.LENGTH_LONG).show();
	}

	/**
	 * Ids 199 to 209 are this activity's own dialogs. Other ids inside the
	 * ErrorMsgManager.ErrorType range get error dialogs, and the rest go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
            case 199:
                dialog = ErrorMsgManager.createErrorDialog(this, id);
                // Dialog 199 closes the reader when dismissed.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PdfActivity.this.finish();
                    }
                });
                break;
            case 200:
                dialog = new BrightnessDialog(this);
                break;
            case 201:
                // Closing or cancelling the note dialog reloads the current page's notes into the
                // top bar.
                dialog = new PdfNoteCommonDialog(this, mReadingBook);
                ((PdfNoteCommonDialog) dialog).setOnCloseDialogListener( new PdfNoteCommonDialog.IOnCloseDialogListener()
                {
                    @Override
                    public void onClose()
                    {
                        mTopBarControler.setNotes( (Library.getInstance(PdfActivity.this).getNotesByBookAndPageNumber(
                                mReadingBook,
                                mReaderView.getDisplayedViewIndex()
                        )) );
                    }
                } );
                dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mTopBarControler.setNotes( (Library.getInstance(PdfActivity.this).getNotesByBookAndPageNumber(
                                mReadingBook,
                                mReaderView.getDisplayedViewIndex()
                        )) );
                    }
                } );
                break;
            case 203:
                dialog = new SocialSharingDialog( this );
                break;
            case 204:
                dialog = createGetGooglePlusDialog();
                break;
            case 205:
                dialog = createNoConnectionDialog();
                break;
            case 206:
                dialog = createShareSuccessDialog( false );
                break;
            case 207:
                dialog = createShareErrorDialog();
                break;
            case 208:
                dialog = createShareCancelledDialog();
                break;
            case 209:
                dialog = createShareSuccessDialog( true );
                break;
            default:
                if( ( id >= 0 ) && ( id < ErrorMsgManager.ErrorType.values().length ) ) {
                    dialog = ErrorMsgManager.createErrorDialog(this, id);
                }
                else {
                    dialog = super.onCreateDialog(id);
                }
		}
		return dialog;
	}

	private Dialog createShareCancelledDialog()
	{
		// Share-cancelled notice whose single button dismisses it.
		final AlertDialog dialog = new AlertDialog( this, false, true, false);
		dialog.setTitle( R.string.dialog_share_cancel_title );
		dialog.setMessage( getString( R.string.dialog_share_cancel_message ) );
		dialog.setPositiveButtonOnclickListener( new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		} );
		return dialog;
	}

	private Dialog createShareErrorDialog()
	{
		// Share-error notice whose single button dismisses it.
		final AlertDialog dialog = new AlertDialog( this, false, true, false);
		dialog.setTitle( R.string.dialog_share_error_title );
		dialog.setMessage( getString( R.string.dialog_share_error_message ) );
		dialog.setPositiveButtonOnclickListener( new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		} );
		return dialog;
	}

	/**
	 * Share-success notice; isTweet selects the tweet wording, as dialog 209 does.
	 */
	private Dialog createShareSuccessDialog( final boolean isTweet )
	{
		final AlertDialog dialog = new AlertDialog( this, false, true, false );
		dialog.setTitle( R.string.dialog_share_success_title );
		if( isTweet ) {
			dialog.setMessage( getString( R.string.dialog_share_success_tweet ) );
		}
		else {
			dialog.setMessage( getString( R.string.dialog_share_success_message ) );
		}
		dialog.setPositiveButtonOnclickListener( new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		} );
		return dialog;
	}

	private Dialog createNoConnectionDialog()
	{
		// No-connection notice with a custom button label that only dismisses.
		final AlertDialog dialog = new AlertDialog( this, false, true, false);
		dialog.setTitle( R.string.dialog_no_connection_title );
		dialog.setMessage( getString( R.string.dialog_no_connection_message ) );
		dialog.setButtonText( 0, getString( R.string.dialog_no_connection_button ) );
		dialog.setPositiveButtonOnclickListener( new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		} );
		return dialog;
	}

	private Dialog createGetGooglePlusDialog()
	{
		// Two-button dialog: the positive button starts installing the app and the negative one
		// only dismisses.
		final AlertDialog dialog = new AlertDialog( this, false, true, true );
		dialog.setTitle( R.string.dialog_getgoogleplus_title );
		dialog.setMessage( getString( R.string.dialog_getgoogleplus_message ) );
		dialog.setButtonText( 0, getString( R.string.dialog_getgoogleplus_button ) );
		dialog.setCancelable( true );

		dialog.setPositiveButtonOnclickListener( new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharingUtils.installGooglePlusApp( PdfActivity.this );
				dialog.dismiss();
			}
		} );
		dialog.setNegativeButtonOnclickListener( new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		} );
		return dialog;
	}

	/**
	 * Outline and bookmarks return a page index and fall back to the current page if none was
	 * sent. A bookmark of type N also opens the note dialog, H moves to the highlight's start
	 * index, and B only moves. Request 300 reports the sharing outcome as dialog 206 or 207.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if( resultCode == Activity.RESULT_OK )
		{
			switch (requestCode)
			{
				case REQUEST_CODE_OUTLINE:
				{
					final int targetOutlinePageNumber = data.getIntExtra(IntentKey.targetPageNumber.name(), mReaderView.getDisplayedViewIndex());
					moveToPageNumber(targetOutlinePageNumber);
				}
					break;
				case REQUEST_CODE_BOOKMARKS:
				{
					final int targetBookmarksPageNumber = data.getIntExtra(IntentKey.targetPageNumber.name(), mReaderView.getDisplayedViewIndex());
					char type = data.getCharExtra(IntentKey.bookmarkType.name(), '-');
					switch (type)
					{
						case 'N'://note
							moveToPageNumber(targetBookmarksPageNumber);
							showDialog(201);
							break;
						case 'H'://highlight

							moveToHighLight(targetBookmarksPageNumber, data.getIntExtra(IntentKey.startHighLightIndex.name(), 0));

							break;
						case 'B'://bookmark
							moveToPageNumber(targetBookmarksPageNumber);
							break;
					}
				}
					break;
				case 300:
					mBackKeyLocked = false;
					showDialog(206);
					break;

			}
		}
		if(resultCode == Activity.RESULT_CANCELED && requestCode == 300)
		{
			mBackKeyLocked = false;
			showDialog(207);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void moveToProgress(int targetPos)
	{
		// Inverse of composeSyncReadingPlace: the cursor becomes a pixel offset, then page heights
		// are summed until they pass it. Example: three 1000-px pages and target 500,000 give
		// 1500; the sums are 1000 then 2000, so index 1 is shown.
		final int currentPos = (int) Math.round(((double) targetPos) / (double) READING_PLACE_MAX_PROGRESS * mDocument.getDocumentHeight());
		final int pageCount = mDocument.getPageCount();

		int pageNumber = 0;
		int offset = 0;

		while (pageNumber < pageCount && offset <= currentPos)
		{
			offset += mDocument.getPageHeightByNumber(pageNumber);
			pageNumber++;
		}
		// When the loop ends pageNumber is one past the page containing the offset; target 0 gives
		// index 0.
		mReaderView.setDisplayedViewIndex(pageNumber - 1, true);
		mPdfSliderMenu.update(pageNumber - 1);
	}

	private void moveToPageNumber(final int targetPage)
	{
		mReaderView.setDisplayedViewIndex(targetPage, true);
		mPdfSliderMenu.update(targetPage);
	}

	/**
	 * Opens the page and positions it at the highlight's start index.
	 */
	private void moveToHighLight(final int targetPage, final int candidatePosition)
	{
		mReaderView.setDisplayedViewIndex(targetPage, candidatePosition);
		mPdfSliderMenu.update(targetPage);
	}

	void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		}
	}

	void search(int direction, final String currentString)
	{
		// Ignored while a search is running or before the document has loaded.
		if (mSearching || mDocument == null)
		{
			return;
		}

		if (mBarsState != BarsState.BottomSerchMenu)
		{
			setNewBarsState(BarsState.BottomSerchMenu);
			hideKeyboard();
		}
		// The pattern is set on the decoder before the view starts searching.
		mDecoder.setSearchPattern(currentString);
		mReaderView.search(currentString, direction);
	}


	/**
	 * Horizontal progress dialog for searching; its maximum becomes the page count in onCompleted,
	 * and cancelling it by any route kills the running search.
	 */
	private void initProgressDialog()
	{
		mProgressDialog = new ProgressDialogX(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(getString(R.string.mupdf_searching_));
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mReaderView.killSearch();
			}
		});


	}

	/**
	 * Moves to a position sent through CHANGE_PAGE, but only after both that cursor and
	 * BOOK_LOADED have arrived and the document is loaded. mIgnore makes this instance act once,
	 * so later CHANGE_PAGE broadcasts are not followed.
	 */
	public class PdfChangePageReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (CHANGE_PAGE.equals(action))
			{
				ELog.v( 10024,  "broadcastreceiver got CHANGE_PAGE_PDF" );
				mPos = (TextCursor) intent.getSerializableExtra("DATA_TEXTCURSOR");
				gotoPageIfReady();
			}
			else if (BOOK_LOADED.equals(action))
			{
				ELog.v( 10024,  "broadcastreceiver got BOOK_LOADED" );
				mPagesCalculated = true;
				gotoPageIfReady();
			}
			else if (SHOULD_REDRAW_PAGE.equals(action))
			{
				// Reloads highlights of the displayed page, then redraws and relayouts the reader.
				mReaderView.refreshPageHighLights( mReaderView.getDisplayedView() );
				mReaderView.invalidate();
				mReaderView.requestLayout();
			}
		}

		boolean mPagesCalculated = false;
		TextCursor mPos = null;
		boolean mIgnore = false;

		private void gotoPageIfReady()
		{
			if (mPos != null)
			if (mPagesCalculated)
				if (!mIgnore)
					if (mDocument != null)
					{
						mIgnore = true;

						// The move runs 500 ms later on the reader view, and the cursor's word
						// field is read as a 0..1,000,000 progress value.
						mReaderView.postDelayed(new Runnable()
						{
							public void run()
							{


								moveToProgress(mPos.word);

								ELog.v( 10024,  "moved to page %d", mPos.paragraph);
							}
						}, 500);
					}
		}
	}

	/**
	 * Stores the new position as the sync reading place with state 1, then updates the progress
	 * bar with the 1-based number, the book, the slider and the top bar.
	 */
	@Override
	public void onPageChanged( int currentPagenumber ) {
		final long bookId = Library.getInstance(this).getCurrentBookId();
		final TextCursor actualBookPosition = composeSyncReadingPlace(mReaderView.getDisplayedViewIndex());
		if (actualBookPosition != null) {
			final SQLiteLibrary library = SQLiteLibrary.getInstance();
			library.setReadingPlaceForBookId(bookId, actualBookPosition);
			library.setReadingPlaceStateForBookId(bookId, 1);
		}

		mCustomProgressBar.setCurrentValue(currentPagenumber + 1);
		mReadingBook.setLastOpenPage(currentPagenumber);
		mPdfSliderMenu.update(currentPagenumber);


		updateTopbar();
	}

	/**
	 * Shows the notes of the displayed page, plus its first bookmark or none.
	 */
	private void updateTopbar() {
		mTopBarControler.setNotes( (Library.getInstance(this).getNotesByBookAndPageNumber(
				mReadingBook,
                mReaderView.getDisplayedViewIndex()
		)) );

		final List<PdfBookmark> bookmarkList=Library.getInstance(this).getBookmarkByBookAndPageNumber(mReadingBook, mReaderView.getDisplayedViewIndex());
		if(!bookmarkList.isEmpty())
		{
			mTopBarControler.setBookmark(bookmarkList.get(0));
		}
		else
		{
			mTopBarControler.setBookmark(null);
		}

	}

	/**
	 * Toggles the bookmark: adds one if the page has none, otherwise deletes the existing one.
	 */
	@Override
	public void onClickBookMarkButton() {
		PdfBookmark b= Library.getInstance( this ).getPageBookmark( mReadingBook, mReaderView.getDisplayedViewIndex() );
		if(b == null)
		{
			setBookmark();
		}
		else
		{
			removeBookmark(b);
		}

	}

	private void removeBookmark(PdfBookmark b)
	{
		Log.e(b);
		Library.getInstance(this).deleteRecord(b);

		mTopBarControler.setBookmark(null);
	}

	private void setBookmark() {
		final PdfBookmark bookmark=PdfBookmark.createBookmark(mReadingBook, mReaderView.getDisplayedViewIndex());

		Library.getInstance(this).updateBookMarkByPage(
				bookmark,
                mReaderView.getDisplayedViewIndex());
		mTopBarControler.setBookmark(bookmark);
	}

	@Override
	public void onClickNoteButton() {
		showDialog( 201 );
	}

	/**
	 * Flips highlight mode and returns the new mode; reconcileActivityStateByHighLightState then
	 * replaces the TopMenu state just set.
	 */
	@Override
	public boolean onClickHighlightButton() {
		mReaderView.setHighLightMode(!mReaderView.isHighLightMode());
		if(mReaderView.isHighLightMode())
		{
			mTopBarControler.setEnabledNoteButtonState(false);
		}
		setNewBarsState(BarsState.TopMenu);
		reconcileActivityStateByHighLightState();
		return mReaderView.isHighLightMode();
	}

	/**
	 * Locks orientation and shows the highlight menu while highlighting; otherwise hides the bars
	 * and unlocks.
	 */
	public void reconcileActivityStateByHighLightState() {

		if(mReaderView.isHighLightMode())
		{
			ScreenOrientation.lock(this);
			setNewBarsState(BarsState.TopAndBottomHighLightMenu);
		}
		else
		{
			setNewBarsState(BarsState.NoBars);
			ScreenOrientation.unlock(this);
		}
		refreshBarsVisibility();
	}

	/**
	 * Flips the stored lock, applies it at once, then saves it in the activity's preferences.
	 */
	private void toggleOrientationLock( )
	{
		final SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		final boolean lockerState = prefs.getBoolean( PREF_ROTATION_LOCK, false );
		final boolean newValue = !lockerState;
		updateOrientationLock( newValue );
		prefs.edit().putBoolean( PREF_ROTATION_LOCK, newValue ).apply();
	}

	private void updateOrientationLock( )
	{
		final SharedPreferences prefs = getPreferences( MODE_PRIVATE );
		final boolean lockerState = prefs.getBoolean( PREF_ROTATION_LOCK, false );
		updateOrientationLock( lockerState );

	}

	/**
	 * Applies the lock, tells the reader the current orientation and updates the slider menu's
	 * lock icon.
	 */
	private void updateOrientationLock( final boolean lockerState ) {
		ScreenOrientation.setLock(this, lockerState);
		mReaderView.setOrientation(ScreenOrientation.getCurrentMode(PdfActivity.this));
		mPdfSliderMenu.setOrientationLockIcon(lockerState);
	}

	/**
	 * Switches the reader between day and night display and stores the night flag that
	 * readDayNightSettings reads on the next start.
	 */
	private void setDayNightSettings() {
		mReaderView.setDaySettings(!mAdapter.isDaySettings());
		getPreferences(MODE_PRIVATE).edit().putBoolean(PREF_NIGHT_MODE, !mAdapter.isDaySettings()).commit();
		final int pos = mReaderView.getFirstVisiblePosition();
		if (pos == 0 && mReaderView.getDisplayedViewIndex() - 1 < 0) {
		}
	}

	private void readDayNightSettings()
	{
		// The stored night flag is inverted into the adapter's day flag; with nothing stored, day
		// mode is used.
		mAdapter.setDaySettings(!getPreferences(MODE_PRIVATE).getBoolean(PREF_NIGHT_MODE, false));
	}

	/**
	 * Maps slider button numbers: 0 day/night, 1 orientation lock, 2 close, 3 outline, 4
	 * bookmarks, 5 brightness, 7 and 8 zoom by ±0.4, 9 search bar, 10 sharing. Any other number
	 * shows a not-implemented toast.
	 */
	private class ImplSliderMenuListener implements SliderMenuListener
	{
		@Override
		public void onToolButtonClick(int button)
		{
			if (mProcessSliderButtons)
			{
				switch (button)
				{
					case 0:
						setDayNightSettings();
						break;
					case 1:
						toggleOrientationLock();
						break;
					case 2:
						mProcessSliderButtons = false;
						finish();
						break;
					case 3:
						if (mDocument != null)
						{
							startActivityForResult(OutlineActivity.prepareIntent(PdfActivity.this, mDocument.getDocumentHandle()), REQUEST_CODE_OUTLINE);
							mProcessSliderButtons = false;
						}
						break;
					case 4:
					{
						setNewBarsState(BarsState.NoBars);
						Intent intent = new Intent(PdfActivity.this, EBookPdfReaderBookmarksActivity.class);
						intent.putExtra(IntentKey.readingBook.name(), mReadingBook);
						startActivityForResult(intent, REQUEST_CODE_BOOKMARKS);
					}
						break;
					case 5:
						setNewBarsState(BarsState.NoBars);
						showDialog(200);
						break;
					case 7:
						if (mReaderView != null)
						{
							mReaderView.onScale(mReaderView.getScale() + 0.4f);
						}
						break;
					case 8:
						if (mReaderView != null)
						{
							mReaderView.onScale(mReaderView.getScale() - 0.4f);
						}
						break;
					case 9:
						// Button 9 hides search when the search bars are already shown, otherwise
						// it opens the top search bar with the keyboard.
						if (mBarsState == BarsState.BottomAndTopSearchMenu)
						{
							setNewBarsState(BarsState.TopAndBottomMenu);
						}
						else
						{
							setNewBarsState(BarsState.TopSearchMenu);
							showSoftKeyboardForSearch();
						}
						break;
					case 10:
						setNewBarsState(BarsState.NoBars);
						// The back lock stays set until a sharing result or a back press clears
						// it.
						mBackKeyLocked = true;
						showDialog(203);
						break;
					default:
						showToastNotImplementedYet();
						break;
				}
			}
		}
	}

	/**
	 * A tap at the top goes to the previous page, a tap at the bottom goes to the next page, and a
	 * centre tap cycles the bars.
	 */
	private class ImplReaderSingleTapListener implements ReaderSingleTapListener
	{
	@Override
	public void onSingleTapUp() {
		mReaderView.moveToPrevious();
	}

	@Override
	public void onSingleTapCenter() {

		changeBarsState(TOUCH_CENTER);
	}

	@Override
	public void onSingleTapDown() {
		mReaderView.moveToNext();
	}
}

	private void onSearch()
	{
		// Empty input shows a hint, and one Toast is reused so repeated taps cancel and replace
		// the hint instead of stacking.
		if (TextUtils.isEmpty(mSearchText.getText().toString()))
		{

			if (mToast != null)
			{
				mToast.cancel();
				mToast.setText(R.string.enter_searching_string);
			}
			else
			{
				mToast = Toast.makeText(getApplicationContext(), getString(R.string.enter_searching_string), Toast.LENGTH_SHORT);
			}
			mToast.show();
		}
		else
		{
			// Records where this search began so the return button can jump back.
			mStartPageForSearch = mReaderView.getDisplayedViewIndex();
			search(+1, mSearchText.getText().toString());
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_pdf;
	}

	/**
	 * Each row holds five visibility flags and four follow-up states for back, menu, centre tap
	 * and search key. The follow-ups are ordinals into values(), so reordering or inserting
	 * constants changes every transition; -1 means none, and changeBarsState turns that into
	 * NoBars.
	 */
	private enum BarsState
	{
		//-1 value means null

		//show TopMenu	show ButtonMenu		show TopSearchMenu	show BottomSearchMenu	show BottomHighLightMenu
		//	onBack		onMenu 				onTouchCenter			onSearchKey

		NoBars					(false,				false,			false,			false,		false,						-1,			2,		2,		4),
		TopMenu					(true,				false,			false,			false,		false,						-1,			-1,		-1,		-1),
		TopAndBottomMenu		(true, 				true,			false,			false,		false,					0, 			0, 		0, 		4),
		BottomAndTopSearchMenu	(false, 			true, 			true,			false,		false,					2, 			4, 		4, 		0),
		TopSearchMenu			(false,				false,  		true,			false,		false,					0, 			2, 		2, 		4),
		BottomSerchMenu			(false,				false,			false,			true,		false,					0, 			5, 		5, 		4),
		TopAndBottomHighLightMenu(true, 			false, 			false,			false,		true,					6, 			6, 		6, 		6),
		NoBarsHighLight			(false,				false,			false,			false,		false,						7,			7,		7,		7);

		private final boolean mShowTopMenu;
		private final boolean mShowBottomMenu;
		private final boolean mShowTopSearchMenu;
		private final boolean mShowBottomSearchMenu;
		private final boolean mShowBottomHighLightMenu;

		private final int mOnBack;
		private final int mOnMenu;
		private final int mOnTouchCenter;
		private final int mOnSearchKey;

		private BarsState(final boolean showTopMenu, final boolean showBottomMenu, final boolean showTopSearchMenu, boolean showBottomSearchMenu, final boolean showBottomHighLightMenu,
				final int onBackStateIndex, final int onMenuStateIndex, final int onTouchCenterIndex, final int onSearchKeyIndex)
		{
			mShowTopMenu = showTopMenu;
			mShowBottomMenu = showBottomMenu;
			mShowTopSearchMenu = showTopSearchMenu;
			mShowBottomSearchMenu = showBottomSearchMenu;
			mShowBottomHighLightMenu = showBottomHighLightMenu;
			mOnBack = onBackStateIndex;
			mOnMenu = onMenuStateIndex;
			mOnTouchCenter = onTouchCenterIndex;
			mOnSearchKey = onSearchKeyIndex;
		}

		public boolean isShowTopMenu()
		{
			return mShowTopMenu;
		}

		public boolean isShowBottomMenu()
		{
			return mShowBottomMenu;
		}

		public boolean isShowTopSearchMenu()
		{
			return mShowTopSearchMenu;
		}

		public boolean isShowBottomSearchMenu()
		{
			return mShowBottomSearchMenu;
		}

		public boolean isShowBottomHighLightMenu()
		{
			return mShowBottomHighLightMenu;
		}

		public BarsState onBack()
		{
			return getState(mOnBack);
		}

		public BarsState onMenu()
		{
			return getState(mOnMenu);
		}

		public BarsState onTouchCenter()
		{
			return getState(mOnTouchCenter);
		}

		public BarsState onSearchKey()
		{
			return getState(mOnSearchKey);
		}

		private static BarsState getState(final int index)
		{
			// Any index other than -1 must be a valid ordinal, otherwise values() throws.
			return (index == -1) ? null : values()[index];
		}
	}

	/**
	 * Progress dialog that remembers whether it was cancelled, so the delayed show in the search
	 * listener's onStart is skipped if the search already stopped; resetCancel clears it for each
	 * new search.
	 */
	private static final class ProgressDialogX extends ProgressDialog
	{
		private boolean mCancelled = false;

		public ProgressDialogX(Context context)
		{
			super(context);
		}

		public boolean isCancelled()
		{
			return mCancelled;
		}

		@Override public void cancel()
		{
			mCancelled = true;
			super.cancel();
		}

		public void resetCancel()
		{
			mCancelled = false;
		}
	}
	/**
	 * Expects a BitmapDrawable and returns a new drawable built from a rotated, filtered copy of
	 * its bitmap.
	 */
	private Drawable rotateDrawable(Drawable d	,float angle)
	{
		Bitmap orig = ((BitmapDrawable) d).getBitmap();
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		Bitmap  tmp = Bitmap.createBitmap(orig, 0, 0, orig.getWidth(), orig.getHeight(), matrix, true);
		return new BitmapDrawable(getResources(), tmp);
	}

	/**
	 * Sets the fullscreen flag, focuses the search field, then posts the keyboard request so it
	 * runs after the current layout pass.
	 */
	private void showSoftKeyboardForSearch() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mSearchText.requestFocus();


		// Отложенный показ клавиатуры
		mSearchText.post(new Runnable() {
			@Override
			public void run() {

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// - обновление актуального состояния
		getWindow().getDecorView().requestLayout();
		// ---------------------------------------------------------------------

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mSearchText, 0);
			}
		});

	}

	/**
	 * Without a book it just returns to the shelf. Otherwise, when the document is loaded, the
	 * sync place is written only if it differs from the stored one; the close sync is started and
	 * the shelf opened in both cases.
	 */
	@Override
	public void finish()
	{
		if (mReadingBook == null) {
			BookShelfLauncher.start( this );
			super.finish();
			return;
		}
		final SQLiteLibrary library = SQLiteLibrary.getInstance();
		final long bookId = Long.valueOf(mReadingBook.getID());

		if (mDocument != null) {
			final TextCursor readingPlace = library.getReadingPlaceForBookId(bookId);
			final TextCursor actualBookPosition = composeSyncReadingPlace(mReaderView.getDisplayedViewIndex());
			if (actualBookPosition != null && !readingPlace.equals(actualBookPosition)) {
				library.setReadingPlaceForBookId(bookId, actualBookPosition);
				library.setReadingPlaceStateForBookId(bookId, 1);
			}
		}
		OnlineSync.launchSyncOne(this, bookId, OnlineSync.SYNC_MODE_CLOSE);

		BookShelfLauncher.start( this );
		super.finish();
	}


	/**
	 * Sums the heights of the pages before the given page and scales them by total height.
	 * Example: three 1000-px pages and page 2 give 2000/3000 × 1,000,000 = 666,667, which
	 * moveToProgress maps back to index 2. Null while no document is loaded.
	 */
	private TextCursor composeSyncReadingPlace(int page) {
		final TextCursor position;
		if (mDocument == null) {
			position = null;
		} else {
			int currentPos = 0;

			for (int pageNum = 0; pageNum < page; pageNum++) {
				currentPos += mDocument.getPageHeightByNumber(pageNum);
			}
			position = new TextCursor(0, (int)Math.round((double)currentPos / (double)mDocument.getDocumentHeight() * READING_PLACE_MAX_PROGRESS), READING_PLACE_MAX_PROGRESS);
		}

		return position;
	}

	@Override
	public void onFacebookRequested()
	{
		// Its result arrives in onActivityResult under request code 300.
		final Intent facebookActivity = new Intent( this, FacebookActivity.class );
		startActivityForResult( facebookActivity, 300 );
	}

	@Override
	public void onSharingStarted( )
	{
	}

	/**
	 * Shows the dialog chosen by the sharing flow and clears the back lock set when sharing began.
	 */
	@Override
	public void onSharingResult( final int requestCode, final int dialogId, final Intent data )
	{
		showDialog( dialogId );
		mBackKeyLocked = false;
	}
}
