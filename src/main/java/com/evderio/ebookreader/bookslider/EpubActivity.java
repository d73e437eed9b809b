/*
 * Hosts the EPUB reader fragment. onCreate finds the book file from the intent's data URI,
 * restores the stored reading place, gives the fragment a decrypting stream source and registers a
 * receiver for page-change and spine-loaded broadcasts. onPause writes the current page and
 * position back to the library, the position database and the reading-place table, then starts a
 * cloud sync for the book. Volume keys, back and menu keys, and results from the content, search
 * and bookmark screens become navigation calls on the fragment's EpubView2. The static prepare
 * methods build the result intents that onActivityResult reads back.
 */
package com.evderio.ebookreader.bookslider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.action.EpubActions;
import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.epub.Decrypter;
import biz.valnonix.epub3reader.fragments.Epub3Fragment;
import biz.valnonix.epub3reader.utils.CheckDevice;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.v2.views.EpubHtmlPageView;
import biz.valnonix.epub3reader.v2.views.EpubView2;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.constants.DialogTag;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.dialogfragments.BackDialogFragment;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.SQLiteLibrary;
import com.evderio.ebookreader.library.TextCursor;
import com.evderio.ebookreader.network.onlinesync.OnlineSync;
import com.cyneren.ebooks.ebookreader.library.EBookReaderSQLiteBooksDatabase;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;
import com.jalvator.ebooks.ebookreader.activities.BaseBookActivity;
import com.belnevo.ebookreader.bookslider.EpubMenuProcessor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import org.geometerplus.zlibrary.text.view.ZLTextPosition;

public class EpubActivity extends BaseBookActivity {
    /**
     * Request codes 111 to 113 select the matching branches in onActivityResult; results with any
     * other code except 300 are ignored there.
     */
    public final static int REQUEST_CODE_SEARCH_ACTIVITY = 111;

    public final static int REQUEST_CODE_EPUB3_BOOKMARK_ACTIVITY = 112;

    public final static int REQUEST_CODE_CONTENT_ACTIVITY = 113;

    /**
     * Built and registered in onCreate and unregistered in onDestroy; both stay null when onCreate
     * finishes early, which is why onDestroy checks before unregistering.
     */
    private IntentFilter mChangePageReceiverFilter;
    private EpubChangePageReceiver mChangePageReceiver;

    private Epub3Fragment mEpub3Fragment;

    /**
     * Broadcast action carrying a TextCursor under "DATA_TEXTCURSOR"; EpubChangePageReceiver waits
     * for it together with the spine-loaded action.
     */
    public final static String CHANGE_PAGE = "CHANGE_PAGE_EPUB";
    private EpubMenuProcessor mMenuProcessor;

    /**
     * Returning to the shelf starts the bookshelf with no extras and finishes this activity; a
     * chosen position is sent as a goToPage broadcast with the cursor's paragraph and word.
     */
    private BackDialogFragment.BackDialogListener mBackDialogListener = new BackDialogFragment.BackDialogListener() {

        @Override
        public void onReturnToBookshelf() {
            BookShelfLauncher.start(EpubActivity.this, null);
            finish();
        }

        @Override
        public void onGoToPosition(TextCursor destination) {
            EpubBroadcastSender.goToPage(EpubActivity.this,  destination.paragraph, destination.word, true);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setGuideViewId(R.id.helpbar);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mEpub3Fragment =
                (Epub3Fragment)getSupportFragmentManager().findFragmentById(R.id.epub3_fragment);
        // Set before setBookPath, so the listener is already in place when the fragment starts on
        // the book.
        mEpub3Fragment.setOnBookLoadListener(mBookLoadListener);
        Library library = Library.getInstance(this);
        EBook book = library.getCurrentBook();
        // Both stay 0 when there is no current book or no stored position; otherwise the stored
        // paragraph and element index become the starting place given to the fragment.
        int readingPlaceParagraph = 0;
        int readingPlaceChapter = 0;
         if(book!=null) {
             ZLTextPosition readingPlace =
                     EBookReaderSQLiteBooksDatabase.getInstance().getStoredPosition(book.getId());
             if(readingPlace != null)
             {
                 readingPlaceParagraph = readingPlace.getParagraphIndex();
                 readingPlaceChapter = readingPlace.getElementIndex();
             }
        }
        Intent startIntent = getIntent();
        File bookFile = null;
        if(startIntent != null) {
            Uri bookUri = startIntent.getData();
            if(bookUri != null) {
                bookFile = new File(startIntent.getData().getPath());
            }
        }
        // With no file there is nothing to open; finishing here skips the menu processor and
        // receiver setup, and Android then goes straight to onDestroy, whose null checks cover
        // this case.
        if(bookFile == null) {
            finish();
            return;
        }
        if(book != null) {
            ELog.cvar("Book id", book.getId());
            ELog.cvar("Book title", book.getTitle());
        }
        ELog.cvar("Book path", bookFile.getAbsolutePath());
        ELog.cvar("Book type", "epub");
        if(book != null) {
            ELog.c("epub", "Opening book [%d: %s]", book.getId(), bookFile.getAbsolutePath());
        }
        // The fragment gets a Decrypter that passes any stream it is asked to decrypt through the
        // EB20Decipher singleton.
        mEpub3Fragment.setBookPath(bookFile, Library.prepareCacheDir(this, null), readingPlaceParagraph, readingPlaceChapter, new Decrypter() {
            @Override
            public InputStream decrypt(InputStream inputStream) {
                return EB20Decipher.getInstance().decipherStream(inputStream);
            }
        });
        mMenuProcessor = new EpubMenuProcessor(this);
        mChangePageReceiver = new EpubChangePageReceiver();
        mChangePageReceiverFilter = new IntentFilter();
        mChangePageReceiverFilter.addAction(CHANGE_PAGE);
        mChangePageReceiverFilter.addAction(EpubActions.Inbox.SPINE_LOADED.name());
        registerReceiver(mChangePageReceiver,mChangePageReceiverFilter);
        // Runs last, so a back dialog still held by the fragment manager gets this instance's
        // listener.
        reloadDialogListeners();
    }

    @Override
    protected void onStart() {
        mMenuProcessor.onStart();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        if (mMenuProcessor != null) {
            mMenuProcessor.onDestroy();
        }
        if (mChangePageReceiver != null) {
            unregisterReceiver(mChangePageReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Refreshes the top bar and requests stored highlights each time the reader returns to the
        // foreground.
        mMenuProcessor.refreshTopBar();
        mEpub3Fragment.getEpubView().requestStoredHighlights();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Library library = Library.getInstance(this);
        EBook book = library.getCurrentBook();
        // Without a current book there is no position to store or sync.
        if(book == null) {
            super.onPause();
            return;
        }
        // Page numbers are saved only once the view has calculated the book; the +1 shifts the
        // view's page index, so index 0 of 120 pages is saved as page 1 of 120.
        EpubView2 epubView = mEpub3Fragment.getEpubView();
        if(epubView.isBookCalculated()) {
            ELog.v(8008,"EpubActivity - onPause %d",epubView.getCurrentPage());
            book.setCurrentPage(epubView.getCurrentPage()+1,mEpub3Fragment.getBook().pagePositionInfo.getTotalPagesCount());
        }
        library.updateBook(book);
        // Update reading position info.
        ELog.v(4001,"onPause spinePercent %d ",epubView.getSpinePercent());
        // The page index goes in the paragraph slot and the spine percent in the element slot;
        // onCreate later reads paragraph and element index back as its starting place.
        EBookReaderSQLiteBooksDatabase.getInstance().storePosition(book.getId(),
                epubView.getCurrentPageIndex() , epubView.getSpinePercent(), 0);

        // Sync with cloud.
        SQLiteLibrary sqlibrary = SQLiteLibrary.getInstance();
        long currentBookId = Library.getInstance(this).getCurrentBookId();

        // The reading place is rewritten and its state set to 1 only when it differs from the
        // current page index and spine percent; the sync below is launched either way.
        TextCursor libraryReadingPlace = sqlibrary.getReadingPlaceForBookId(currentBookId);

        TextCursor bookReadingPlace = new TextCursor(epubView.getCurrentPageIndex(), epubView.getSpinePercent(), 0);

        if(!libraryReadingPlace.equals(bookReadingPlace)) {
            sqlibrary.setReadingPlaceForBookId(currentBookId, bookReadingPlace);
            sqlibrary.setReadingPlaceStateForBookId(currentBookId, 1);
        }
        OnlineSync.launchSyncOne(this, currentBookId, OnlineSync.SYNC_MODE_CLOSE);
        super.onPause();
    }

    // Volume buttons scroll pages when enabled.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Needs the user setting, which is false until setVolumeButtonsMode is called, and is off
        // on devices CheckDevice flags.
        final boolean useVolumeButtonsToScroll =
                !CheckDevice.isBlackberryDevice() && mVolumeButtonsShouldScroll;
        final EpubHtmlPageView page =
                mEpub3Fragment.getEpubView().getCurrentPageView();
        final boolean pageReadyToDisplay = page != null && page.isPageReadyToDisplay();

        // With no current page view the keys go to the base class, so volume keeps its normal
        // meaning.
        if (page != null) {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (useVolumeButtonsToScroll) {
                // Both down and up events are consumed but only the up event turns the page, so
                // one press moves one page and does not reach volume handling; a page not yet
                // ready swallows the press without moving.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if(pageReadyToDisplay){
                        mEpub3Fragment.getEpubView().scrollToPreviousPage();
                        mEpub3Fragment.getEpubView().getScrollBehaivor().setUpScroller();
                    }
                }
                return true;
            }
            break;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (useVolumeButtonsToScroll) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if(pageReadyToDisplay){
                        mEpub3Fragment.getEpubView().scrollToNextPage();
                        mEpub3Fragment.getEpubView().getScrollBehaivor().setUpScroller();
                    }
                }
                return true;
            }
            break;
        default:
            break;
        }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back and menu go to the menu processor first; when it returns false the case falls
        // through to default so the base class still handles the key.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
            result = mMenuProcessor.onKeyDown(keyCode, event);
            if (result) {
                break;
            }
        default:
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        case REQUEST_CODE_CONTENT_ACTIVITY:
            if (resultCode == RESULT_OK && data != null) {
                    mEpub3Fragment.getEpubView()
                              .goToUrl(data.getStringExtra(BundleKeys.PAGE_URL.name()));
            }
            break;
        case REQUEST_CODE_SEARCH_ACTIVITY:
            if (resultCode == RESULT_OK && data != null)
            {
                Bundle extras = data.getExtras();
                // Missing index or percent default to 0; the fragment's book position is set
                // before the view jumps, and the match rectangles go with the jump.
                int spineIdx = extras.getInt(BundleKeys.SPINE_INDEX.name(), 0);
                int spinePercent = extras.getInt(BundleKeys.SPINE_PERCENT.name(), 0);
                @SuppressWarnings("unchecked")
                ArrayList<Rect> rects =
                   (ArrayList<Rect>)extras.getSerializable(BundleKeys.SEARCH_RECTS.name());
                mEpub3Fragment.setBookPosition(spineIdx, spinePercent);
                mEpub3Fragment.getEpubView().goToSearchResult(spineIdx, spinePercent, rects);
            }
            break;
        case REQUEST_CODE_EPUB3_BOOKMARK_ACTIVITY:
            if (resultCode == RESULT_OK && data != null)
            {
                // Handle highlight
                if (data.hasExtra(TEXT_CURSOR))
                {
                    TextCursor position = (TextCursor)data.getSerializableExtra(TEXT_CURSOR);
                    mEpub3Fragment.getEpubView().goToPosition(position.paragraph, position.word, position.character);
                }
                else
                {
                    // Handle bookmark
                    final int spineIdx = data.getIntExtra(BundleKeys.SPINE_INDEX.name(), 0);
                    final int spinePercent = data.getIntExtra(BundleKeys.SPINE_PERCENT.name(), 0);
                    mEpub3Fragment.getEpubView().goToPage(spineIdx, spinePercent);
                }
            }
            break;
        case 300:
            mMenuProcessor.onFacebookResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
        default:
            break;
        }
    }





    public Epub3Fragment getFragment() {
        return mEpub3Fragment;
    }

    @Override
    public void onBackPressed() {
        Library library = Library.getInstance(this);
        // Back does not close the reader; it opens BackDialogFragment for the current book,
        // passing whether the current page is ready.
        final long bookID = library.getCurrentBook().getId();

        boolean pageReadyToDisplay = false; // jumps are allowed only once the current page is ready
        if (mEpub3Fragment != null)
        {
            EpubView2 epubView = mEpub3Fragment.getEpubView();
            if (epubView != null)
            {
                EpubHtmlPageView currentPage = epubView.getCurrentPageView();
                if (currentPage != null)
                {
                    pageReadyToDisplay = currentPage.isPageReadyToDisplay();
                }
            }
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        BackDialogFragment fragmentDialog = BackDialogFragment.newInstance(bookID, mBackDialogListener, pageReadyToDisplay);
        fragmentDialog.show(transaction, DialogTag.BackFragmentDialog.name());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_epub;
    }

    /**
     * A back dialog found under its tag gets the current instance's listener; with no dialog shown
     * nothing happens.
     */
    private void reloadDialogListeners() {
        BackDialogFragment backDialog =
                (BackDialogFragment)getSupportFragmentManager()
                        .findFragmentByTag(DialogTag.BackFragmentDialog.name());
        if (backDialog != null) {
            backDialog.setListener(mBackDialogListener);
        }
    }

    /**
     * Only load errors are acted on: the bookshelf opens with BOOK_WONT_OPEN and the reader
     * finishes.
     */
    private Epub3Fragment.OnBookLoadListener mBookLoadListener =
            new Epub3Fragment.OnBookLoadListener()
    {

        @Override
        public void onStart()
        {
        }

        @Override
        public void onFinish()
        {
        }

        @Override
        public void onError()
        {
            BookShelfLauncher
                    .startAndShowError(EpubActivity.this, ErrorMsgManager.ErrorType.BOOK_WONT_OPEN);
            finish();
        }
    };
    private boolean mVolumeButtonsShouldScroll;

    /**
     * Jumps to a broadcast position at most once, and only after both a CHANGE_PAGE with a cursor
     * and a SPINE_LOADED have arrived, in either order. For example, SPINE_LOADED first sets
     * mSpinesCalculated with mPos still null, so nothing moves; the later CHANGE_PAGE stores the
     * cursor, the check passes and mIgnore turns true, so later CHANGE_PAGE broadcasts only
     * replace mPos.
     */
    public class EpubChangePageReceiver extends BroadcastReceiver {
        boolean mSpinesCalculated = false;
        TextCursor mPos = null;
        boolean mIgnore = false;

        private void gotoPageIfReady() {
            // Start moving only when get both broadcasts and spines are calculated and the page is not displayed since control.
            ELog.v(3,
                    "[epub] gotoPageIfReady. mPos: %s, mSpinesCalculated: %b, !mIgnore: %b",
                    mPos == null ? "null" : "not null", mSpinesCalculated, !mIgnore);
            if (mPos != null && mSpinesCalculated && !mIgnore) {
                // We're movng to the page, so ignore everyone
                mIgnore = true;
                EpubBroadcastSender.goToPage(EpubActivity.this, mPos.paragraph, mPos.word, false);
            }

        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            ELog.v(3, "[epub] got %s", action == null ? "null" : action);
            if (CHANGE_PAGE.equals(action)) {
                // A later CHANGE_PAGE overwrites a cursor stored before the spines loaded, so the
                // newest position is used.
                mPos = (TextCursor)intent.getSerializableExtra("DATA_TEXTCURSOR");
                // Store the position and wait for spines to be loaded
                ELog.v(3, "[epub] store position: %s", mPos.toString());
                gotoPageIfReady();
            } else if (EpubActions.Inbox.SPINE_LOADED.name().equals(action)) {
                // Go to the page only when spines are ready
                mSpinesCalculated = true;
                gotoPageIfReady();
            }
        }
    }

    /**
     * onActivityResult reads these two extras back, each defaulting to 0 when absent.
     */
    public static Intent prepareResultDataGoTo(final int spineIdx, final int spinePercent) {
        ELog.v(1210, "prepareResultDataGoTo: %d %d", spineIdx, spinePercent);
        Intent intent = new Intent();
        intent.putExtra(BundleKeys.SPINE_INDEX.name(), spineIdx);
        intent.putExtra(BundleKeys.SPINE_PERCENT.name(), spinePercent);
        return intent;
    }
    private static final String TEXT_CURSOR = "text_cursor";

    public static Intent prepareHighlightResultDataGoTo(TextCursor pos) {
        ELog.v(1210, "prepareHighlightResultDataGoTo: %s", pos);
        // Bookmark doesn't contain data but text cursor. Bookmark fragment knows
        // how to parse this.
        if (pos.progress < 0)
        {
            Intent intent =new Intent();
            intent.putExtra(TEXT_CURSOR, pos);
            return intent;
        }
        else
        {
            return prepareResultDataGoTo(pos.paragraph, pos.progress);
        }
    }

    public void setBackgroundColor(int color){
        View superView =  findViewById(R.id.root_view);
        superView.setBackgroundColor(color);
    }

     /**
      * Stores the flag dispatchKeyEvent reads on every key event.
      */
     public void setVolumeButtonsMode(boolean shouldScroll)
     {
         mVolumeButtonsShouldScroll = shouldScroll;
     }

}
