/*
 * Shows the user's books either as shelf rows or as a flat list, fed by a chain of loaders. A
 * cursor loader queries books for the current user, search filter, sorting mode, collection and
 * edit flag. Its result starts a second loader that turns the cursor into adapter rows, picked by
 * the bookcase mode. Two header views above the list hold the search box, the mode radio group and
 * the current-book banner. Book taps and dialog actions all go to one BookOperationListener, and
 * every sync, logout and download result comes back through one EndNetworkActionListener. onCreate
 * must find the views and set the row size before it restores the scroll row and starts the
 * loaders.
 */
package com.evderio.ebookreader.activity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import biz.valnonix.epub3reader.fragments.ProgressDialogFragment;
import biz.valnonix.epub3reader.utils.CheckDevice;
import biz.valnonix.framework.adapters.holderadapter.BaseHolderAdapter;
import biz.valnonix.framework.adapters.holderadapter.IHolder;
import biz.valnonix.framework.adapters.holderadapter.IHolderSource;

import com.evderio.ebookreader.EBookReaderApplication;
import com.evderio.ebookreader.MessageDialogFragment;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.RateTheAppFragmentDialog;
import com.evderio.ebookreader.SplashScreen;
import com.evderio.ebookreader.UpdateDialogFragment;
import com.evderio.ebookreader.bookslider.EpubActivity;
import com.evderio.ebookreader.collections.CollectionsActivity;
import com.evderio.ebookreader.constants.BookCaseMode;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.constants.DialogTag;
import com.evderio.ebookreader.constants.IntentKey;
import com.evderio.ebookreader.constants.LoaderID;
import com.evderio.ebookreader.constants.PreferenceKey;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.contentprovider.CollectionsContract;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.dialogfragments.BookOperationListener;
import com.evderio.ebookreader.dialogfragments.BookShelfContextDialog;
import com.evderio.ebookreader.dialogfragments.DeleteBookDialogFragment;
import com.evderio.ebookreader.dialogfragments.ErrorMsgDialogFragment;
import com.evderio.ebookreader.dialogfragments.LogOutDialogFragment;
import com.evderio.ebookreader.holders.BookListHolder;
import com.evderio.ebookreader.holders.BookShelfHolder;
import com.evderio.ebookreader.imported.FilePickerActivity;
import com.evderio.ebookreader.lazybitmap.ImageLoader;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.PdfBook;
import com.evderio.ebookreader.loaders.FillBookListLoader;
import com.evderio.ebookreader.loaders.FillBookShelfLoader;
import com.evderio.ebookreader.network.AsyncBookLoader;
import com.evderio.ebookreader.network.EndNetworkActionListener;
import com.evderio.ebookreader.network.NetworkAction;
import com.evderio.ebookreader.network.SingleGetRequest;
import com.evderio.ebookreader.network.onlinesync.OnlineSync;
import com.evderio.ebookreader.settings.SettingsActivity;
import com.evderio.ebookreader.update.VersionChecker;
import com.evderio.ebookreader.utils.UtilsLogin;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.evderio.ebookreader.widgets.BookshelfHeader;
import com.evderio.ebookreader.widgets.CollectionsMenuWidget;
import com.evderio.ebookreader.widgets.MenuWidget;
import com.evderio.ebookreader.widgets.SearchEditText;
import com.inscription.ChangeLogDialog;
import com.inscription.WhatsNewDialog;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;
import com.jalvator.ebooks.ebookreader.activities.PdfActivity;
import com.belnevo.ebookreader.utils.ScreenOrientation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.geometerplus.fbreader.Paths;

public class BookshelfActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Object>,
        LogOutDialogFragment.LogOutConfirmClickListener {

    /**
     * Extras read by checkIntent, one per intent in this order. A book id, given as a string,
     * opens that book and cancels the notification with the same numeric id. An error type shows
     * its dialog. The presence of the redownload key downloads the library's current book again.
     */
    public static final String REQUEST_BOOK_ID = "REQUEST_BOOK_ID";
    public static final String REQUEST_ERROR = "REQUEST_BOOK_ERROR";
    public static final String REQUEST_REDOWNLOAD = "REQUEST_REDOWNLOAD";

    /**
     * Passed to the cursor loader's query and to every holder through putParamsToAdapter. It is
     * also saved and restored with the instance state, so the edit button's selected state must
     * follow it.
     */
    private boolean mEditable = false;
    private BookshelfHeader mBookShelfHeader;
    /**
     * Holds the whole inflated search header until initGUI has added it to the list. Then it is
     * reassigned to the hide_header_body view inside it, and initHideHeader finds the search
     * widgets there.
     */
    private View mHideHeader;
    private View mProgressView;

    private RadioGroup mRadioGroup;

    private BookCaseMode mBookcaseMode;

    private Library mLibrary;

    /**
     * Extras of an intent that carried the "cash.web" flag. They survive recreation through the
     * instance state, and startShop hands them to ShopActivity.
     */
    private Bundle mWebViewCache;

    private View mCollectionsButton;
    private View mCollectionsSeparator;
    private ImageButton mLoginButton;
    private ImageButton mShopButton;
    private ImageButton mEditButton;
    private FragmentActivity mActivity;

    private Handler mHandler;
    ListView mBookShelfListView;
    /**
     * Last cursor from the bookshelf cursor loader. The fill loaders read it when onCreateLoader
     * builds them, so it has to be stored before they are restarted.
     */
    private Cursor mCursor;
    private SearchEditText mSearchEditText;
    private ImageView mButtonResetSearch;

    /**
     * Books per shelf row. It is set by configureBookShelf and used to group rows and to scale
     * the saved scroll position.
     */
    private int mBookCount = 3;
    private TextView mCaption;

    /**
     * Each edit shows the reset button only while there is text, then reloads the cursor with the
     * new filter. Clearing the field through the reset button or a sync therefore also brings back
     * the unfiltered list.
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().length() == 0)
                mButtonResetSearch.setVisibility(View.GONE);
            else {
                mButtonResetSearch.setVisibility(View.VISIBLE);
            }
            restartLoadBookshelfCursorLoader();
        }
    };

    /**
     * Open menus are closed even when the tap is then ignored because the button is still disabled
     * from the previous tap.
     */
    View.OnClickListener mEditButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mMenuWidget.isMenuShown())
                mMenuWidget.hideMenu();
            if (mCollectionsMenuWidget.isMenuShown())
                mCollectionsMenuWidget.hideMenu();
            if (!v.isEnabled())
                return;
            v.setEnabled(false);
            // The button stays disabled for 200 ms, so a second tap within that time does nothing.
            // After the delay every loader is rebuilt, because both the cursor query and the
            // holders depend on mEditable.
            v.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Derived from the button's selected state rather than toggled on its own, so
                    // the flag and the button always agree.
                    mEditable = !v.isSelected();
                    v.setSelected(mEditable);
                    putParamsToAdapter();
                    loadData();
                    v.setEnabled(true);
                }
            }, 200);
        }
    };

    View.OnClickListener mWebShopClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mMenuWidget.isMenuShown())
                mMenuWidget.hideMenu();
            if (mCollectionsMenuWidget.isMenuShown())
                mCollectionsMenuWidget.hideMenu();
            // Stays disabled until onResume enables it again, so repeated taps start the shop only
            // once. The login button below works the same way.
            v.setEnabled(false);
            startShop();
        }
    };

    View.OnClickListener mLoginClicked = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mMenuWidget.isMenuShown())
                mMenuWidget.hideMenu();
            if (mCollectionsMenuWidget.isMenuShown())
                mCollectionsMenuWidget.hideMenu();
            v.setEnabled(false);
            startActivity(new Intent(BookshelfActivity.this, LoginActivity.class));
        }
    };

    /**
     * Operation id of the account bookshelf request. The network callback tells results apart by
     * id: this one, "default_logout_id" for logout, and "ebook:" followed by a book id for
     * downloads.
     */
    private static final String UPDATE_ACCOUNT_BOOKSHELF = "UPDATE_ACCOUNT_BOOKSHELF";

    /**
     * Set from updateBooksFromAccount's argument, so a sync started with false shows no error
     * dialogs. Every network result puts it back to true.
     */
    private boolean mShouldShowErrors = true;

    private Toast mToast = null;

    /**
     * Row to scroll to after the next fill loader delivers. -1 means nothing is pending.
     */
    private int mCurrentItemSelected;

    /**
     * Runs when any network action started here ends. A cancelled action only turns error
     * reporting back on; any other result is handled by result code and, for OK and ERROR, by
     * operation id.
     */
    private EndNetworkActionListener mEndNetworkActionListener = new EndNetworkActionListener() {

        @Override
        public void onEndNetworkOperation(NetworkAction action, NetworkAction.Code code) {

            // Unlocks the orientation that downloadBook locked. This comes first so it happens for
            // every outcome of a download, including a cancelled one.
            if (action.getOperationID().startsWith("ebook:"))
                ScreenOrientation.unlock(mActivity);

            if (action.isCanceled()) {
                mShouldShowErrors = true;
                return;
            }
            switch (code) {
                case CERTIFICATE:
                    showErrorFragmentDialog(ErrorMsgManager.ErrorType.CANT_TRUST_CERTEFICATE);
                    break;

                case OK:
                    // Only book ids not yet in the library are added. The shelf is reloaded only
                    // if at least one book was new, and runOnUiThread moves that reload onto the
                    // main thread.
                    if (action.getOperationID().equals(UPDATE_ACCOUNT_BOOKSHELF)) {
                        String content = ((SingleGetRequest) action).getContentAsString();
                        if (content != null) {
                            ArrayList<EBook> books = UtilsNetwork.parseBookShelf(content);
                            if (addNetworkBooks(books))
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        loadData();
                                    }
                                });
                        }
                    } else if (action.getOperationID().equals("default_logout_id")) {
                        // Logout clears the local login and the current book, then goes back to
                        // the splash screen and closes this activity.
                        UtilsLogin.logoutInApp(mActivity);
                        mLibrary.resetCurrentBook();
                        Intent intent = new Intent(mActivity, SplashScreen.class);
                        startActivity(intent);
                        finish();
                    } else if (action.getOperationID().startsWith("ebook:")) {
                        // A finished download drops the loader reference and refreshes the shelf.
                        // If the library now marks the book as downloaded, it is opened straight
                        // away.
                        mBookLoader = null;
                        restartLoadBookshelfCursorLoader();
                        try {
                            // The book id is the operation id without its prefix, e.g. "ebook:42"
                            // gives "42".
                            String id = action.getOperationID().replaceAll("ebook:", "");

                            EBook newBook = mLibrary.getBookByID(id);

                            if (newBook != null && newBook.isDownloaded())
                                readBook(Long.valueOf(newBook.getID()));

                        } catch (Exception e) {

                        }
                    }
                    break;
                case TIMEOUT:
                    showErrorFragmentDialog(ErrorMsgManager.ErrorType.SERVER_ERROR);
                    break;
                case OUT_OF_MEMORY:
                    showErrorFragmentDialog(ErrorMsgManager.ErrorType.OUT_OF_MEMORY);
                    break;
                // A failed download shows ACCOUNT_LOCKED, a failed sync shows COULD_NOT_SYNC, and
                // any other failure, such as logout, shows a connection error.
                case ERROR:
                    if (action.getOperationID().startsWith("ebook:"))
                        showErrorFragmentDialog(ErrorMsgManager.ErrorType.ACCOUNT_LOCKED);
                    else if (action.getOperationID().equals(UPDATE_ACCOUNT_BOOKSHELF))
                        showErrorFragmentDialog(ErrorMsgManager.ErrorType.COULD_NOT_SYNC);
                    else
                        showErrorFragmentDialog(ErrorMsgManager.ErrorType.INTERNET_CONNECTION);
                    break;

                case NO_INTERNET_ESTABLISHED:
                    showErrorFragmentDialog(ErrorMsgManager.ErrorType.INTERNET_CONNECTION);
                    break;

                case NO_SPACE_ON_DEVICE:
                    showErrorFragmentDialog(ErrorMsgManager.ErrorType.NO_SPACE_ON_DEVICE);
                    break;
                default:
                    break;
            }
            // Turns error dialogs back on after a quiet sync, so the next action the user starts
            // reports its errors again.
            mShouldShowErrors = true;
        }
    };

    private MenuWidget mMenuWidget;

    private MenuWidget.MenuClickListener mMenuClickListener = new MenuWidget.MenuClickListener() {

        @Override
        public void sortClick(SortByInterface.SortByType sortByType) {

            // The new mode is stored on the user record, and the cursor loader reads it from there
            // when it is rebuilt below.
            UsersContract.setCurrentSortingMode(mActivity, sortByType);
            restartLoadBookshelfCursorLoader();
        }

        @Override
        public void syncClick() {
            // Clearing the text triggers mTextWatcher, which reloads the cursor with no filter.
            // The sync itself then runs with its errors shown.
            mSearchEditText.setText(""); // to see all books
            updateBooksFromAccount(true);
        }

        @Override
        public void importClick() {
            FilePickerActivity.start(BookshelfActivity.this);
        }

        @Override
        public void logoutClick() {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            LogOutDialogFragment fragmentDialog = LogOutDialogFragment.newInstance();
            fragmentDialog.show(ft, DialogTag.LogOutFragmentDialog.name());
        }

        @Override
        public void onlineSyncClick() {
            SettingsActivity.launch(BookshelfActivity.this);
        }

        @Override
        public void changelogClick() {
            new ChangeLogDialog(BookshelfActivity.this).show();
        }
    };

    private CollectionsMenuWidget mCollectionsMenuWidget;

    private CollectionsMenuWidget.CollectionsMenuClickListener mCollectionsMenuClickListener = new CollectionsMenuWidget.CollectionsMenuClickListener() {

        @Override
        public void editClick() {
            CollectionsActivity.startManagingScreen(BookshelfActivity.this);
        }

        @Override
        public void selectClick(long collectionId) {
            // Stored before the loaders are rebuilt, because both the cursor query and the caption
            // read the collection id from the user record.
            UsersContract.setCurrentCollection(BookshelfActivity.this, collectionId);

            // Every loader, fill loaders included, is dropped first. Then the three primary
            // loaders start again with the current filter, and the cursor loader starts the right
            // fill loader when it finishes.
            destroyLoaders();

            final Bundle arguments = new Bundle();
            arguments.putString(BundleKeys.FILTER.name(), mSearchEditText.getText().toString());
            getSupportLoaderManager().restartLoader(LoaderID.LoadBookShelfCursor.ordinal(), arguments, BookshelfActivity.this);
            getSupportLoaderManager().restartLoader(LoaderID.LoadCurrentBook.ordinal(), null, BookshelfActivity.this);
            getSupportLoaderManager().restartLoader(LoaderID.FillCollectionsList.ordinal(), null, BookshelfActivity.this);

            mCollectionsMenuWidget.hideMenu();
        }
    };

    private AsyncBookLoader mBookLoader;

    private BookOperationListener mBookOperationListener = new BookOperationListener() {

        private static final int OPEN_BOOK_DELAY = 350;

        @Override
        public void onOpenBookClick(final EBook eBook) {
            // Repeated taps are ignored until onResume, or a failed open, clears mBookIsOpening.
            if (!mBookIsOpening) {
                mBookIsOpening = true;
                // The progress dialog and the header banner update at once, and the actual read
                // starts OPEN_BOOK_DELAY (350) ms later. The progress dialog is dismissed by
                // onResume or by finishBookOpening.
                mBookOpenProgress.show(getSupportFragmentManager());
                mBookShelfHeader.setData(eBook, mActivity, getImageLoader(mActivity));
                mBookShelfHeader.mParent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        readBook(Long.valueOf(eBook.getID()));
                    }
                }, OPEN_BOOK_DELAY);

            }
        }

        @Override
        public void onDeleteBookClick(final EBook eBook) {
            showDeleteBookDialog(eBook);
        }

        @Override
        public void onChangeVisibleStateClick(final EBook eBook) {
            // The flag is flipped on this object, written through the library, and the shelf
            // reloaded so the row shows the new state.
            eBook.setVisibility(!eBook.isVisible());
            mLibrary.updateBookVisibleState(eBook);
            restartLoadBookshelfCursorLoader();
        }

        @Override
        public void onMarkBookClick(final EBook eBook) {
            final Context context = BookshelfActivity.this;
            final long currentCollectionId = UsersContract.getCurrentUser(context).collectionId;

            // Works only when the user has a collection id of zero or more. With a negative id the
            // tap changes nothing and shows no toast.
            if (currentCollectionId >= 0) {
                int toastResId;
                long bookId = Long.valueOf(eBook.getID());
                boolean isMarked = eBook.isMarked();
                // A marked book is already in the current collection, so the tap removes it.
                // Otherwise the tap adds it. Either way the flag is flipped so the row shows the
                // new state without a reload.
                if (isMarked) {
                    CollectionsContract.removeBookFromCollection(context, currentCollectionId, bookId);
                    toastResId = R.string.toast_book_removed_from_collection;
                } else {
                    CollectionsContract.addBookToCollection(context, currentCollectionId, bookId);
                    toastResId = R.string.toast_book_added_to_collection;
                }

                showToast(toastResId);
                eBook.setMarked(!isMarked);
            }

        }

        @Override
        public void onConfirmDeleteBookClick(EBook eBook) {

            // When the deleted book is the current one, the current book is reset and the banner
            // cleared before the record goes away. IDs are compared ignoring case.
            EBook currentBook = mLibrary.getCurrentBook();
            if (currentBook != null && currentBook.getID().equalsIgnoreCase(eBook.getID())) {
                mLibrary.resetCurrentBook();
                mBookShelfHeader.setData(null, mActivity, getImageLoader(mActivity));
            }

            long bookId = Long.valueOf(eBook.getID());
            // The cached cover is dropped first so its image loader entry is removed together with
            // the book.
            getImageLoader(BookshelfActivity.this).invalidateCacheImage(eBook.getCover());
            BooksContract.deleteBook(mActivity, bookId, eBook.getSourceType());
            restartLoadBookshelfCursorLoader();
        }

        @Override
        public void onDownloadBookClick(final EBook book) {
            // The library's own copy is checked, because its downloaded flag decides between
            // opening the book and downloading it.
            EBook currentBook = mLibrary.getBookByID(book.getID());
            if (currentBook != null && currentBook.isDownloaded())
                readBook(Long.valueOf(book.getID()));
            else {
                downloadBook(book);
            }
        }

        @Override
        public void onReDownloadBookClick(final EBook book) {
            downloadBook(book);
        }

        @Override
        public void onCollectionsBookClick(EBook eBook) {
            CollectionsActivity.startSelectionScreen(BookshelfActivity.this, Long.valueOf(eBook
                    .getID()));
        }

        @Override
        public void onShowContextMenuDialogClick(EBook eBook) {
            hideMenus();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The dialog gets this listener, so its choices come back to the same methods. After
            // recreation, reloadDialogListeners attaches it again.
            BookShelfContextDialog fragmentDialog = BookShelfContextDialog.newInstance(eBook, this);
            fragmentDialog.show(ft, DialogTag.BookShelfContextDialog.name());
        }
    };

    private ProgressDialogFragment mBookOpenProgress;

    private boolean mBookIsOpening;
    /**
     * Static, so one instance is shared by every instance of this activity. getImageLoader creates
     * it on first use and onDestroy clears it, so the next call creates a new one.
     */
    private static ImageLoader mImageLoader;

    /**
     * Created once, with the cover template bitmap and a copy of it as the two stub images, the
     * reader's cache directory for storage, and 250 as the maximum image size. Later calls return
     * the same loader, whatever context they pass.
     */
    public ImageLoader getImageLoader(Context context) {
        if (mImageLoader == null) {

            Drawable drawable = context.getResources().getDrawable(R.drawable.cover_template);
            Bitmap imageClear = ((BitmapDrawable) drawable).getBitmap();
            mImageLoader = new ImageLoader(Paths.cacheDirectory());
            mImageLoader.setStubImages(imageClear, Bitmap.createBitmap(imageClear));
            mImageLoader.setMaxImageSize(250);
        }
        return mImageLoader;

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_shelf);
        // A fresh start gets an empty bundle, so each restore step reads its default: not
        // editable, no filter and row 1.
        Bundle mb = savedInstanceState == null ? new Bundle() : savedInstanceState;
        mActivity = BookshelfActivity.this;
        mHandler = new Handler();
        initGUI(mb);

        configureBookShelf();
        // This must run after configureBookShelf, because the restored position is divided by
        // mBookCount.
        initSelectedItem(mb);

        // Runs after initGUI has found the list view, since it sets the adapter that
        // putParamsToAdapter and every fill result use.
        initData();

        // A starting intent can open a book or show an error before the shelf has loaded.
        checkIntent(getIntent());
        loadData();
        reloadDialogListeners();
        // The menu widgets receive the same bundle, so they can restore their own saved state.
        mMenuWidget = new MenuWidget(this, mMenuClickListener, mb);
        mCollectionsMenuWidget = new CollectionsMenuWidget(this, mCollectionsMenuClickListener, mb);
        mBookLoader = null;
        GlobalBroadcastSender.notifyBookshelfStarted(this);
    }

    /**
     * Any pending toast is cancelled. The id is then handed to the library as a string, together
     * with this activity.
     */
    private void readBook(long bookId) {

        if (mToast != null)
            mToast.cancel();
        Library.getInstance(this).readBook(String.valueOf(bookId), this);
    }

    /**
     * Only acts while an open is in progress, so repeated calls dismiss the progress dialog once.
     */
    private void finishBookOpening() {
        if (mBookIsOpening) {
            mBookIsOpening = false;
            mBookOpenProgress.dismiss();
        }
    }

    /**
     * Starts a one-book online sync in open mode, then makes the book current and starts the
     * reader for its type. An id unknown to the library returns after the sync has been started.
     */
    public void launchReader(final long id) {
        OnlineSync.launchSyncOne(this, id, OnlineSync.SYNC_MODE_OPEN);
        Library library = Library.getInstance(this);
        final EBook book = library.getBookByID(String.valueOf(id));

        if (book == null)
            return;
        library.setCurrentBook(book);
        switch (book.getBookType()) {
            case pdf:
                // Element 0 is the page, and elements 1 and 2 are the horizontal and vertical
                // percentages; all three are copied onto the PdfBook with its zoom.
                final int[] pageNumber = library.getLastOpenedPageNumberBookId(String
                        .valueOf(id));
                ((PdfBook) book).setLastOpenPage(pageNumber[0]);
                ((PdfBook) book).setPercentX(pageNumber[1]);
                ((PdfBook) book).setPercentY(pageNumber[2]);
                ((PdfBook) book).setZoom(library.getZoomByBookId(String.valueOf(id)));
                Intent pdfIntent = new Intent(BookshelfActivity.this, PdfActivity.class);
                pdfIntent.setAction(Intent.ACTION_VIEW);
                pdfIntent.putExtra(IntentKey.readingBook.name(), book);
                pdfIntent.setData(Uri.parse(book.getPath()));
                startActivity(pdfIntent);
                break;
            case epub3:
            case epub:
                // The reader starts from the runnable given to the library. If the book has no
                // path, BOOK_WONT_OPEN is shown instead, which also ends the opening state.
                library.updateAndReadEpubBook(book, getSupportFragmentManager(), new Runnable() {
                    public void run() {
                        if (book.getPath() != null) {
                            File bookFile = new File(book.getPath());
                            Intent readBookIntent = new Intent(BookshelfActivity.this, EpubActivity.class);
                            readBookIntent.setAction(Intent.ACTION_VIEW);
                            readBookIntent.putExtra("id", id);
                            Uri uri = Uri.fromFile(bookFile);
                            readBookIntent.setData(uri);
                            startActivity(readBookIntent);
                        } else
                            showErrorFragmentDialog(ErrorMsgManager.ErrorType.BOOK_WONT_OPEN);
                    }
                });
                break;
        }
    }

    /**
     * Handles one request per intent, then keeps the extras for the shop if the "cash.web" flag is
     * set. Finally setIntent(null) makes getIntent stop returning this intent.
     */
    private void checkIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle messageBundle = intent.getExtras();
            if (messageBundle.containsKey(REQUEST_BOOK_ID)) {
                // The id arrives as a string and is removed from the intent before use. The
                // notification is cancelled by the id cast to int, e.g. "7" cancels notification
                // 7.
                long id = Long.valueOf(messageBundle.getString(REQUEST_BOOK_ID));
                intent.removeExtra(REQUEST_BOOK_ID);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel((int) id);
                launchReader(id);
            } else if (messageBundle.containsKey(REQUEST_ERROR)) {
                ErrorMsgManager.ErrorType errorType = (ErrorMsgManager.ErrorType) messageBundle.getSerializable(REQUEST_ERROR);
                showErrorFragmentDialog(errorType);
            } else if (messageBundle.containsKey(REQUEST_REDOWNLOAD)) {
                downloadBook(mLibrary.getCurrentBook());
            }

            boolean fromHTML = intent.getBooleanExtra("cash.web", false);
            if (fromHTML == true) {
                mWebViewCache = messageBundle;
            }
            setIntent(null);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                checkIntent(intent);
                // An intent flagged NEED_UPDATE_BOOKS_FROM_ACCOUNT rebuilds every loader after its
                // request has been handled.
                if (extras.getBoolean("NEED_UPDATE_BOOKS_FROM_ACCOUNT", false)) {
                    loadData();
                }

            }
        }
    }

    /**
     * Sets how many books each shelf row holds, from orientation and screen size. Landscape gives
     * 5 on normal screens, 6 on large and 7 on xlarge. Portrait gives 3, 4 and 5. A
     * ScreenOrientation mode of 1 counts as landscape.
     */
    private void configureBookShelf() {
        boolean isLand = (ScreenOrientation.getCurrentMode(this) == 1) ? true
                : false;
        boolean isXlarge = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean isLarge = (getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE;
        if (isLand) {
            if (isLarge) {
                mBookCount = 6; // tablet it is
            } else if (isXlarge) {
                mBookCount = 7; // XLarge tablet
            } else {
                mBookCount = 5;
            }
        } else {
            if (isLarge) {
                mBookCount = 4; // tablet it is
            } else if (isXlarge) {
                mBookCount = 5; // XLarge tablet
            } else {
                mBookCount = 3;
            }
        }
    }

    @Override
    protected void onResume() {
        // Each time the activity comes back, buttons disabled by earlier taps are enabled again
        // and the bar is updated for the login state. The opening state is then reset, and the
        // account sync and loaders are restarted.
        super.onResume();
        showStartDialogs();
        mMenuWidget.setLoggedFunctionsVisibility(!UsersContract.isUserFree());
        mShopButton.setEnabled(true);
        mLoginButton.setEnabled(true);
        refreshCaptionBar();
        refreshBookShelfHeader();
        if (mMenuWidget.isMenuShown())
            mMenuWidget.hideMenu();
        if (mCollectionsMenuWidget.isMenuShown())
            mCollectionsMenuWidget.hideMenu();
        // Cleared so that the next book tap can start an open again.
        mBookIsOpening = false;

        try {
            mBookOpenProgress.dismiss();
        } catch (NullPointerException e) {
        }

        // Runs quietly: errors from this automatic sync show no dialog.
        updateBooksFromAccount(false);
        restartLoadBookshelfCursorLoader();
        getSupportLoaderManager().restartLoader(LoaderID.FillCollectionsList.ordinal(), null,
                this);

        RateTheAppFragmentDialog.show(getSupportFragmentManager(), this);
        OnlineSync.resetServerIsBusyToast(this);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Menu toggles the main menu. Back closes whichever menus are open and consumes the key;
        // with no menu open it falls through to the default back handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                mMenuWidget.switchMenu();
                break;
            case KeyEvent.KEYCODE_BACK:
                if (mMenuWidget.isMenuShown() || mCollectionsMenuWidget.isMenuShown()) {
                    if (mMenuWidget.isMenuShown())
                        mMenuWidget.hideMenu();
                    if (mCollectionsMenuWidget.isMenuShown())
                        mCollectionsMenuWidget.hideMenu();
                    return true;
                }
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The same values onCreate already read from this bundle are applied again after the
        // restore.
        mEditable = savedInstanceState.getBoolean(IntentKey.editable.name(), false);
        mEditButton.setSelected(mEditable);
        mWebViewCache = savedInstanceState.getBundle("cash.web");
        initSelectedItem(savedInstanceState);
    }

    /**
     * The saved value is a row index multiplied by the books per row, and dividing by the current
     * row size gives a row back. Example: 12 saved, restored with 5 books per row, gives
     * round(12/5.0) = 2. Values 0 and 1 stay as they are, and 1 is the default when nothing was
     * saved.
     */
    private void initSelectedItem(Bundle savedInstanceState) {
        int currentItem = savedInstanceState.getInt(IntentKey.cuurentItem.name(), 1);
        if (currentItem > 1)
            currentItem = Math.round(currentItem / (float) mBookCount);
        mCurrentItemSelected = currentItem;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(IntentKey.filter_string.name(), mSearchEditText.getText().toString());
        outState.putBoolean(IntentKey.editable.name(), mEditable);
        // Positions 0 and 1 are the two header views, so only larger positions are scaled.
        // Example: row 4 with 3 books per row is saved as 12, which lets a different row size
        // after rotation land near the same books.
        int currentItem = mBookShelfListView.getFirstVisiblePosition();
        if (currentItem > 1)
            currentItem *= mBookCount;
        outState.putInt(IntentKey.cuurentItem.name(), currentItem);
        mMenuWidget.onSaveInstanceState(outState);
        if (mWebViewCache != null)
            outState.putBundle("cash.web", mWebViewCache);
    }


    @Override
    protected void onDestroy() {
        // A running download is cancelled before the activity goes away.
        if (mBookLoader != null) {
            mBookLoader.cancel();
            mBookLoader = null;
        }
        if (mCursor != null && !mCursor.isClosed())
            ;
        // Clears the shared static loader, so the next getImageLoader call builds a new one.
        mImageLoader = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showStartDialogs() {

        WhatsNewDialog changeLogDialog = new WhatsNewDialog(this);
        // Once the what's-new dialog has been shown, a background thread refreshes version data
        // and gathers the texts MessageDialogFragment still allows. Before that, only the
        // what's-new dialog appears, and not on Blackberry devices.
        if (changeLogDialog.wasShown()) {
            new Thread(new Runnable() {
                public void run() {
                    final Context context = BookshelfActivity.this;
                    final VersionChecker checker = EBookReaderApplication.getVersionChecker();
                    checker.refresh(); // in background thread
                    final StringBuilder versionText = new StringBuilder();
                    boolean found = false;
                    // Messages whose id and period allow another showing are joined, one per line.
                    for (VersionChecker.Message m : checker.getMessages()) {
                        if (MessageDialogFragment.shouldShow(context, m.id, m.period)) {
                            versionText.append(m.text).append('\n');
                            found = true;
                        }
                    }

                    Runnable onClose = new Runnable() {
                        public void run() {
                            if (checker.shouldProposeUpdate()) {
                                UpdateDialogFragment.show(getSupportFragmentManager(), BookshelfActivity.this, checker.getReleaseUrl());
                            }
                        }
                    };

                    // With no message, the update offer is checked at once. Otherwise it is
                    // checked when the message dialog closes.
                    if (!found) {
                        onClose.run();
                    } else {
                        MessageDialogFragment.show(getSupportFragmentManager(), context, versionText.toString(), onClose);
                    }
                }
            }).start();
        } else if (!CheckDevice.isBlackberryDevice()) {
            changeLogDialog.show();
        }
    }

    private void initGUI(Bundle savedInstanceState) {
        // The banner uses the journal_fixed.ttf font from the assets, and its buttons report to
        // the shared book listener.
        View bookShelfHeader = getLayoutInflater().inflate(R.layout.header_bookshelf, null);
        mBookShelfHeader = new BookshelfHeader(bookShelfHeader.findViewById(R.id.LinearLayout1),
                mBookOperationListener, Typeface.createFromAsset(mActivity.getAssets(),
                "journal_fixed.ttf"));

        mHideHeader = getLayoutInflater().inflate(R.layout.bookshelf_hide_header, null);

        mProgressView = findViewById(R.id.progress);
        mBookShelfListView = findViewById(R.id.bookshelf_listview);

        mShopButton = findViewById(R.id.button_shop);
        mShopButton.setOnClickListener(mWebShopClicked);

        mLoginButton = findViewById(R.id.button1);
        mLoginButton.setOnClickListener(mLoginClicked);

        mEditButton = findViewById(R.id.button2);
        mEditButton.setOnClickListener(mEditButtonClicked);

        mCaption = findViewById(R.id.textViewCaption);

        // Both headers go in before initData sets the adapter. ListView then wraps the adapter in
        // a HeaderViewListAdapter, which is why other methods call getWrappedAdapter.
        mBookShelfListView.addHeaderView(mHideHeader);
        mBookShelfListView.addHeaderView(bookShelfHeader);

        // From here on the field refers to the inner body view, and initHideHeader looks its
        // widgets up there.
        mHideHeader = mHideHeader.findViewById(R.id.hide_header_body);
        mEditable = savedInstanceState.getBoolean(IntentKey.editable.name(), false);
        mEditButton.setSelected(mEditable);
        // One transparent progress dialog is built here and reused for every book open.
        mBookOpenProgress = new ProgressDialogFragment.Builder()
                .setTransparentBackground(true).build();

        // The main menu and the collections menu toggle each other off, so only one is open at a
        // time.
        findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMenuWidget.switchMenu();
                mCollectionsMenuWidget.hideMenu();
            }
        });

        mCollectionsButton = findViewById(R.id.button_collections);
        mCollectionsSeparator = findViewById(R.id.separator_collections);
        mCollectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCollectionsMenuWidget.switchMenu();
                mMenuWidget.hideMenu();
            }
        });

        initHideHeader(savedInstanceState);
    }

    private void initHideHeader(Bundle savedInstanceState) {
        mSearchEditText = mHideHeader.findViewById(R.id.searchInBookshelfText);

        // Restores the filter before the watcher is attached, so restoring it does not start a
        // reload.
        mSearchEditText.setText(savedInstanceState.getString(IntentKey.filter_string.name()));
        mSearchEditText.addTextChangedListener(mTextWatcher);
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (mMenuWidget.isMenuShown())
                    mMenuWidget.hideMenu();
            }
        });

        mSearchEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMenuWidget.isMenuShown())
                    mMenuWidget.hideMenu();
            }
        });

        mButtonResetSearch = mHideHeader.findViewById(R.id.buttonResetSearch);
        mButtonResetSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text triggers mTextWatcher, which hides this button and reloads the
                // cursor.
                mSearchEditText.setText("");
            }
        });

        mRadioGroup = mHideHeader.findViewById(R.id.buttonsGroup);
        initModeRadioGroup();
    }

    private void initModeRadioGroup() {
        // Restore preferences
        SharedPreferences settings = getSharedPreferences(
                "Already Run", 0);

        // The mode is saved as the enum's ordinal and read back as an index into values(), with
        // BookCaseMode as the default. Reordering the enum would change what saved values mean.
        mBookcaseMode = BookCaseMode.values()[settings.getInt(PreferenceKey.BOOKCASE_MODE.name(), BookCaseMode.BookCaseMode
                .ordinal())];
        if (mBookcaseMode == BookCaseMode.BookListMode)
            mRadioGroup.check(R.id.radio0);
        else
            mRadioGroup.check(R.id.radio1);
        // radio0 selects the list mode; radio1 or any other id selects the shelf. Each change is
        // saved and then all loaders are rebuilt.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio0:
                        mBookcaseMode = BookCaseMode.BookListMode;
                        break;
                    case R.id.radio1:
                    default:
                        mBookcaseMode = BookCaseMode.BookCaseMode;
                        break;
                }
                savePreferences();
                loadData();
            }
        });
    }

    private void hideMenus() {
        if (mMenuWidget != null)
            mMenuWidget.hideMenu();
        if (mCollectionsMenuWidget != null)
            mCollectionsMenuWidget.hideMenu();
    }

    private void savePreferences() {
        SharedPreferences settings = getSharedPreferences("Already Run", Context.MODE_PRIVATE);

        settings = getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = settings.edit();

        // The ordinal stored here is what initModeRadioGroup reads back on the next start; commit
        // writes it before returning.
        editor.putInt(PreferenceKey.BOOKCASE_MODE.name(), mBookcaseMode.ordinal());
        // Commit the edits!
        editor.commit();
    }

    /**
     * Every loader is destroyed first, so initLoader creates new ones with the current filter and
     * flags. Fill loaders are not started here; the cursor loader starts one when it finishes.
     */
    private void loadData() {
        destroyLoaders();

        final Bundle arguments = new Bundle();
        arguments.putString(BundleKeys.FILTER.name(), mSearchEditText.getText().toString());
        getSupportLoaderManager().initLoader(LoaderID.LoadBookShelfCursor.ordinal(), arguments, this);
        getSupportLoaderManager().initLoader(LoaderID.LoadCurrentBook.ordinal(), null, BookshelfActivity.this);
        getSupportLoaderManager().initLoader(LoaderID.FillCollectionsList.ordinal(), null, BookshelfActivity.this);
    }

    /**
     * The adapter starts with an empty list and receives rows later through updateSource. It knows
     * one holder class for shelf rows and one for list rows.
     */
    private void initData() {
        mLibrary = Library.getInstance(this);

        List<? extends IHolderSource> books = new ArrayList<IHolderSource>();
        List<Class<? extends IHolder>> holders = new ArrayList<Class<? extends IHolder>>();
        holders.add(BookShelfHolder.class);
        holders.add(BookListHolder.class);

        // Both holder classes share the same static image loader.
        BaseHolderAdapter adapter = new BaseHolderAdapter(this, books, holders,
                mBookOperationListener);
        BookShelfHolder.setImageLoader(getImageLoader(this));

        BookListHolder.setImageLoader(getImageLoader(this));

        mBookShelfListView.setAdapter(adapter);
        putParamsToAdapter();

        mBookShelfListView.setOverScrollMode(ListView.OVER_SCROLL_ALWAYS);
    }

    /**
     * A free user sees only the login button. A logged-in user sees the shop and the collections
     * button with its separator.
     */
    private void refreshCaptionBar() {
        if (UsersContract.isUserFree()) {
            mLoginButton.setVisibility(View.VISIBLE);
            mShopButton.setVisibility(View.GONE);
            mCollectionsButton.setVisibility(View.GONE);
            mCollectionsSeparator.setVisibility(View.GONE);
        } else {
            mLoginButton.setVisibility(View.GONE);
            mShopButton.setVisibility(View.VISIBLE);
            mCollectionsButton.setVisibility(View.VISIBLE);
            mCollectionsSeparator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After recreation the fragment manager brings back open dialogs, but they have to be given
     * this instance's listener again.
     */
    private void reloadDialogListeners() {
        BookShelfContextDialog contextDialog = (BookShelfContextDialog) getSupportFragmentManager().findFragmentByTag(
                DialogTag.BookShelfContextDialog.name());
        if (contextDialog != null) {
            contextDialog.setListener(mBookOperationListener);
        }
        DeleteBookDialogFragment deleteDialog = (DeleteBookDialogFragment) getSupportFragmentManager().findFragmentByTag(
                DialogTag.DeleteBookDialog.name());
        if (deleteDialog != null) {
            deleteDialog.setListener(mBookOperationListener);
        }
    }

    @Override
    public Loader<Object> onCreateLoader(final int id, Bundle args) {
        // The id is a LoaderID ordinal. Only the cursor loader reads arguments, and a null bundle
        // is replaced so it reads a null filter.
        if (args == null)
            args = new Bundle();
        Loader<?> loader = null;
        switch (LoaderID.values()[id]) {
            case LoadBookShelfCursor:
                // With no current user, no loader is created for this id.
                UsersContract.User currentUser = UsersContract.getCurrentUser(this);
                if (currentUser != null) {
                    String filter = args.getString(BundleKeys.FILTER.name());
                    loader = BooksContract.getCursorLoader(this, currentUser, filter,
                            currentUser.sortingMode,
                            mEditable);

                    // Sets the caption to the title of the current collection while building the
                    // query. If no collection matches, the caption is left unchanged.
                    CollectionsContract.Collection captionCollection = CollectionsContract.get(mActivity, currentUser.collectionId);
                    if (captionCollection != null) {
                        mCaption.setText(captionCollection.title);
                    }
                }
                break;

            case FillBookShelfList:
                // The fill loaders take mCursor and mBookCount as they are at this moment, so a
                // rotation needs a new loader to change the row size.
                loader = new FillBookShelfLoader(this, mCursor, mBookCount);
                break;

            case FillBookList:
                loader = new FillBookListLoader(this, mCursor);
                break;

            case FillCollectionsList:
                loader = CollectionsContract.getCursorLoader(this, UsersContract.getCurrentUserLogin());
                break;

            case LoadCurrentBook:
                loader = mLibrary.getFastCurrentBookLoader();
                break;

        }
        return (Loader<Object>) loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object loaded) {
        switch (LoaderID.values()[loader.getId()]) {

            case LoadBookShelfCursor:
                // A fresh, open cursor restarts the fill loader for the current mode.
                // restartLoader discards any earlier one, so the rows come from this cursor.
                mCursor = (Cursor) loaded;
                if (mCursor != null && !mCursor.isClosed()) {
                    LoaderID id;
                    switch (mBookcaseMode) {
                        case BookListMode:
                            id = LoaderID.FillBookList;
                            break;
                        case BookCaseMode:
                        default:
                            id = LoaderID.FillBookShelfList;
                            break;
                    }
                    // startLoading is called on the new loader directly, after restartLoader has
                    // created it.
                    loader = getSupportLoaderManager().restartLoader(
                            id.ordinal(), null, this);
                    loader.startLoading();
                }
                break;

            case FillBookShelfList:
            case FillBookList:
                List books = (List) loaded;

                // Unwraps the header wrapper to reach the holder adapter.
                BaseHolderAdapter adapter = ((BaseHolderAdapter)
                        ((HeaderViewListAdapter) mBookShelfListView.getAdapter()).getWrappedAdapter());

                adapter.updateSource(books);

                // The progress view that updateBooksFromAccount showed fades out when the first
                // rows arrive.
                if (mProgressView.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
                    mProgressView.setVisibility(View.INVISIBLE);
                    mProgressView.setAnimation(anim);
                }
                // A pending row from saved state is used once and then reset to -1, so later
                // reloads keep the user's scroll position.
                if (mCurrentItemSelected != -1) {
                    mBookShelfListView.setSelection(mCurrentItemSelected);
                    mCurrentItemSelected = -1;
                }
                break;

            case FillCollectionsList:
                Cursor cursor = (Cursor) loaded;
                // Every collection row is read into a list that replaces the collections menu's
                // contents.
                if (cursor != null) {
                    List<CollectionsContract.Collection> colls = new ArrayList<CollectionsContract.Collection>();
                    while (cursor.moveToNext()) {
                        CollectionsContract.Collection c = CollectionsContract.fromCursor(cursor);
                        colls.add(c);
                    }
                    mCollectionsMenuWidget.setCollections(colls);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The banner shows the current book, or nothing. When it is empty the adapter is invalidated
     * as well.
     */
    private void refreshBookShelfHeader() {
        EBook currentBook = mLibrary.getCurrentBook();
        if (currentBook == null) {
            mBookShelfHeader.setData(null, this, getImageLoader(this));
            ((BaseHolderAdapter) ((HeaderViewListAdapter) mBookShelfListView
                    .getAdapter()).getWrappedAdapter())
                    .notifyDataSetInvalidated();
        } else {
            mBookShelfHeader.setData(currentBook, this, getImageLoader(this));
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * The bundle is preset data for the holders and carries only the edit flag. It has to be sent
     * again whenever mEditable changes.
     */
    private void putParamsToAdapter() {
        Bundle book = new Bundle();
        book.putBoolean(BundleKeys.IS_EDITABLE.name(), mEditable);
        ((BaseHolderAdapter) ((HeaderViewListAdapter) mBookShelfListView.getAdapter())
                .getWrappedAdapter()).setPreSetDataParams(book);
    }

    /**
     * Cached shop extras from checkIntent or the restored state are passed to ShopActivity when
     * present.
     */
    public void startShop() {
        Intent intentShop = new Intent(BookshelfActivity.this, ShopActivity.class);
        if (mWebViewCache != null)
            intentShop.putExtras(mWebViewCache);
        startActivity(intentShop);
    }

    /**
     * Destroying the loader before restarting it makes sure a new cursor loader is built with the
     * current filter, user settings and edit flag.
     */
    private void restartLoadBookshelfCursorLoader() {
        getSupportLoaderManager().destroyLoader(LoaderID.LoadBookShelfCursor.ordinal());
        final Bundle arguments = new Bundle();
        arguments.putString(BundleKeys.FILTER.name(), mSearchEditText.getText().toString());
        getSupportLoaderManager().restartLoader(LoaderID.LoadBookShelfCursor.ordinal(), arguments, this);
    }

    public void showErrorFragmentDialog(final ErrorMsgManager.ErrorType errorCode) {
        // A book that won't open ends the opening that onOpenBookClick started, also while a
        // background sync keeps errors from showing.
        if (errorCode == ErrorMsgManager.ErrorType.BOOK_WONT_OPEN)
            finishBookOpening();
        // mHandler was created in onCreate on the main thread, so the dialog is always shown
        // there, even when the call comes from a network callback.
        if (mShouldShowErrors) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    hideMenus();
                    FragmentTransaction ft = null;
                    try {
                        ft = getSupportFragmentManager().beginTransaction();
                        ErrorMsgDialogFragment fragmentDialog = ErrorMsgDialogFragment
                                .newInstance(errorCode);
                        fragmentDialog.show(ft, DialogTag.ErrorMsgFragmentDialog.name());
                    } catch (Exception e) {
                        // do nothing
                    }

                }
            });
        }
    }

    public void updateBooksFromAccount(boolean shouldShowErrors) {
        // Free users have no account shelf, so nothing is sent. Otherwise the error flag is set
        // for this sync, and the progress view fades in until the next fill result.
        if (!UsersContract.isUserFree()) {
            mShouldShowErrors = shouldShowErrors;
            SingleGetRequest request = new SingleGetRequest(UPDATE_ACCOUNT_BOOKSHELF,
                    mEndNetworkActionListener);
            request.execute(UtilsLogin.getLoadBookshelfURL(this));
            try {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                mProgressView.setVisibility(View.VISIBLE);
                mProgressView.setAnimation(anim);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showDeleteBookDialog(final EBook eBook) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DeleteBookDialogFragment fragmentDialog = DeleteBookDialogFragment.newInstance(eBook,
                mBookOperationListener);
        fragmentDialog.show(ft, DialogTag.DeleteBookDialog.name());
    }

    /**
     * Books are matched by id only. A book already in the library is left untouched even if the
     * server sends different data for it. Returns true when at least one book was added.
     */
    private boolean addNetworkBooks(ArrayList<EBook> books) {
        boolean needUpdate = false;
        Library library = Library.getInstance(getApplicationContext());
        Map<String, EBook> currentBooks = library.getBookShelf();
        for (EBook eBook : books) {
            if (!currentBooks.containsKey(eBook.getID())) {
                library.addNewBook(eBook);
                needUpdate = true;
            }
        }
        return needUpdate;
    }

    /**
     * Destroys every LoaderID, fill loaders included, so results from an older cursor can't reach
     * onLoadFinished.
     */
    private void destroyLoaders() {
        for (LoaderID id : LoaderID.values()) {
            getSupportLoaderManager().destroyLoader(id.ordinal());
        }
    }

    /**
     * Shows (and cancel old one if it isn't showed yet) Toast.
     * 
     * @param resId
     *            resource id for text view
     */
    public void showToast(int resId) {
        if (mToast != null) {
            mToast.cancel();
        }
        // readBook also cancels this toast, so a pending message doesn't stay over the reader.
        mToast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Shows (and cancel old one if it isn't showed yet) Toast.
     * 
     * @param text
     *            text for text view
     */
    public void showToast(String text) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    public void onLogOutConfirmClick() {
        // The logout request reports back to mEndNetworkActionListener, which handles the logout
        // result.
        UtilsLogin.requestLogout(this, mEndNetworkActionListener, false);
    }

    private void downloadBook(EBook book) {
        // Image loading is paused while the book downloads.
        mImageLoader.pause();
        // Locks the screen orientation until the network callback unlocks it for any "ebook:"
        // result, cancelled ones included.
        ScreenOrientation.lock(mActivity);
        // Kept in a field so onDestroy can cancel it. A successful download sets the field back to
        // null.
        mBookLoader = new AsyncBookLoader(book, mActivity);
        mBookLoader.setEndNetworkOperationListener(mEndNetworkActionListener);
        mBookLoader.execute();
    }
}
