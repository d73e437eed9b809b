/*
 * Connects the reader screen's menus to the book engine, which runs behind broadcasts. The
 * constructor builds the slider menu, top bar, highlight panel and search controllers and applies
 * the stored night mode, volume-button mode and rotation lock. Listener callbacks from those
 * controllers, from dialogs and from onKeyDown change preferences, store bookmarks, notes and
 * highlights in Library, and send requests through EpubBroadcastSender. The engine answers with
 * Outbox broadcasts that mEpubReceiver turns into pagination, highlight, position and back-action
 * updates. Bar visibility is driven by the single mMenuState through setMenuState, and onStart
 * must register the receivers before onDestroy unregisters them.
 */
package com.belnevo.ebookreader.bookslider;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import biz.valnonix.epub3reader.BundleKeys;
import biz.valnonix.epub3reader.action.EpubActions;
import biz.valnonix.epub3reader.action.EpubBroadcastSender;
import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.fragments.Epub3Fragment;
import biz.valnonix.epub3reader.fragments.MediaDialogFragment;
import biz.valnonix.epub3reader.highlights.Highlight;
import biz.valnonix.epub3reader.utils.CheckDevice;
import biz.valnonix.epub3reader.utils.ELog;
import biz.valnonix.epub3reader.utils.FontTypeUtils;
import biz.valnonix.epub3reader.utils.Util;
import biz.valnonix.epub3reader.v2.views.EpubView2;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.activity.SearchActivity;
import com.evderio.ebookreader.activity.utils.BookShelfLauncher;
import com.evderio.ebookreader.bookslider.EpubActivity;
import com.evderio.ebookreader.constants.IntentKey;
import com.evderio.ebookreader.contentprovider.BooksContract;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.SQLiteLibrary;
import com.evderio.ebookreader.library.TextCursor;
import com.evderio.ebookreader.preferences.ReaderPreferences;
import com.evderio.ebookreader.social.FacebookActivity;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.evderio.ebookreader.utils.UtilsSettings;
import com.evderio.ebookreader.utils.UtilsString;
import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.jalvator.ebooks.ebookreader.model.EpubAnnotation;
import com.jalvator.ebooks.ebookreader.widgets.CustomProgressBar;
import com.belnevo.ebookreader.activity.ContentActivity;
import com.belnevo.ebookreader.activity.Epub3BookmarksActivity;
import com.belnevo.ebookreader.bookmark.EpubBookmark;
import com.belnevo.ebookreader.bookmark.EpubHighlight;
import com.belnevo.ebookreader.bookmark.EpubNote;
import com.belnevo.ebookreader.bookslider.controller.EpubHighlightPanelController;
import com.belnevo.ebookreader.bookslider.controller.EpubSearchController;
import com.belnevo.ebookreader.bookslider.controller.EpubSliderMenuController;
import com.belnevo.ebookreader.bookslider.controller.EpubTopBarController;
import com.belnevo.ebookreader.bookslider.listener.EpubHighlightsButtonsListener;
import com.belnevo.ebookreader.bookslider.listener.EpubSearchListener;
import com.belnevo.ebookreader.bookslider.listener.EpubSliderMenuListener;
import com.belnevo.ebookreader.bookslider.listener.EpubTopBarListener;
import com.belnevo.ebookreader.dialog.AbstractDialogFragment;
import com.belnevo.ebookreader.dialog.DialogFragmentFactory;
import com.belnevo.ebookreader.dialog.DialogFragmentTag;
import com.belnevo.ebookreader.dialog.MenuDialogListener;
import com.belnevo.ebookreader.dialog.NoteCommonDialogFragment;
import com.belnevo.ebookreader.dialog.PreferencesDialogFragment;
import com.belnevo.ebookreader.preferences.EpubPreferences;
import com.belnevo.ebookreader.social.EpubEmailProvider;
import com.belnevo.ebookreader.social.EpubGooglePlusProvider;
import com.belnevo.ebookreader.social.EpubSocialProvider;
import com.belnevo.ebookreader.social.EpubSocialSharingListener;
import com.belnevo.ebookreader.social.EpubTwitterProvider;
import com.belnevo.ebookreader.utils.ScreenOrientation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Owns no views of its own: it reaches the layout and the fragment through the activity it is
 * built with, so it must be constructed after the activity has set its content view.
 */
public class EpubMenuProcessor {

    /**
     * Used as the Context for every broadcast, dialog, toast, receiver and orientation change made
     * here.
     */
    private EpubActivity mActivity;
    /**
     * Looked up by fragment id in init; the top bar, bookmark, note and search handlers all read
     * the current page through its EpubView2.
     */
    private Epub3Fragment mEpub3Fragment;
    private EpubSliderMenuController mSliderMenuController;
    private EpubTopBarController mTopBarController;
    private EpubHighlightPanelController mHighlightsController;
    private EpubSearchController mSearchController;

    /**
     * Stays null until init calls setMenuState(NO_BARS); onKeyDown, onSearchClose and the tap-zone
     * broadcast derive the next state from it through onBack and onMenu.
     */
    private MenuState mMenuState;
    /**
     * Kept so a new toast can cancel the one still showing, which stops repeated font-size clicks
     * from queueing messages.
     */
    private Toast mToast = null;
    /**
     * Assigned only when pagination ends, from the fragment's book at that moment.
     */
    private EpubBook mEpubBook;

    /*************************************************************************************************
     * handlers
     ************************************************************************************************/

    private final EpubTopBarListener mTopBarListener = new EpubTopBarListener() {

        @Override
        public void onClickNoteButton() {
            DialogFragmentTag tag = DialogFragmentTag.NOTE_COMMON;

            // The note dialog is given the current spine index and the min and max spine percent
            // of the visible page, so it can work with the notes in that range.
            EpubView2 epubView = mEpub3Fragment.getEpubView();
            showMenuDialog(tag, NoteCommonDialogFragment.prepareBundle(epubView.getCurrentPageIndex(),
                    epubView.getMinSpinePercent(), epubView.getMaxSpinePercent()));
        }

        @Override
        public boolean onClickHighlightButton() {
            // The mode is toggled first and then read back, so the broadcast matches the new
            // state; the same new state is returned to the caller.
            mHighlightsController.switchHighlightMode();
            if (mHighlightsController.isHighlightMode()) {
                EpubBroadcastSender.requestToStartHighlight(mActivity);
            } else {
                EpubBroadcastSender.requestToCancelHighlight(mActivity);
            }

            return mHighlightsController.isHighlightMode();
        }

        @Override
        public void onClickBookMarkButton() {
            // Pattern gives year/month/day followed by 24-hour time; it becomes the first part of
            // the bookmark text.
            String date = UtilsString.convertDateToString(new Date(), "yyyy/MM/dd, HH:mm");
            String bookId = getLibrary().getCurrentBookID();
            int spineIndex = mEpub3Fragment.getEpubView().getCurrentPageIndex();
            int minSpinePercent = mEpub3Fragment.getEpubView().getMinSpinePercent();
            int maxSpinePercent = mEpub3Fragment.getEpubView().getMaxSpinePercent();
            // A negative spine percent is treated as unknown and replaced by the start of the
            // visible range; for example, -1 with a minimum of 40 gives 40.
            int spinePercent = mEpub3Fragment.getEpubView().getSpinePercent() < 0 ? minSpinePercent : mEpub3Fragment
                    .getEpubView().getSpinePercent();

            // Acts as a toggle. If any bookmark lies in the visible spine and percent range, every
            // bookmark in that range is deleted. Otherwise one bookmark is added at the current
            // spot.
            int bookmarksCount = getLibrary().getEpub3Bookmarks(bookId, spineIndex, minSpinePercent, maxSpinePercent)
                    .size();
            if (bookmarksCount > 0) {
                getLibrary().deleteBookmarks(bookId, spineIndex, minSpinePercent, maxSpinePercent);
            } else {
                // For example, the text reads the date, then "; Progress: ", then the slider's
                // progress string.
                String noteText = date + "; Progress: " + mSliderMenuController.getProgressString();
                // Long.valueOf throws NumberFormatException if the current book id is not numeric;
                // the id passed as -1 is the same value onCreateNote uses for a new note.
                EpubBookmark bookmark = new EpubBookmark(-1, Long.valueOf(bookId), spineIndex, spinePercent, noteText,
                        null);
                getLibrary().addEpub3Bookmark(bookmark);
            }
        }
    };

    private final EpubSliderMenuListener mSliderListener = new EpubSliderMenuListener() {

        @Override
        public void onToolButtonClick(int pressedButton) {
            // tag stays null for actions that open no dialog, and showMenuDialog does nothing with
            // a null tag, so the single call after the switch serves every case.
            DialogFragmentTag tag = null;
            Bundle bundle = null;

            // The button index is used as an ordinal of EpubMenuAction, so it must lie within
            // values(); any other index throws ArrayIndexOutOfBoundsException.
            switch (EpubMenuAction.values()[pressedButton]) {
            case ROTATION_LOCK:
                switchRotationLock();
                break;
            case BRIGHTNESS:
                // The bars are hidden before the dialog opens, so they don't stay over the dialog.
                setMenuState(MenuState.NO_BARS);
                tag = DialogFragmentTag.BRIGHTNESS;
                break;
            case CONTENTS:
                setMenuState(MenuState.NO_BARS);
                // The table of contents is opened for a result under its own request code; the
                // bars are closed first.
                ContentActivity.startForResult(mActivity, REQUEST_CODE_TABLE_OF_CONTENT, getBook().content);
                break;
            case SEARCH:
                setMenuState(MenuState.TOP_SEARCH_MENU);
                break;
            case DAY_NIGHT:
                // Flips the stored night mode; setNightMode stores the new value and reapplies
                // colors and background.
                setNightMode(!EpubPreferences.getNightMode());
                break;
            case BOOKMARK_AND_OTHER:
                setMenuState(MenuState.NO_BARS);
                Intent intent = new Intent(mActivity, Epub3BookmarksActivity.class);
                mActivity.startActivityForResult(intent, REQUEST_CODE_BOOKMARKS_FOR_READER);
                break;
            // The size moves one step of 25 and is clamped to 50..325; for example, 75 becomes 50,
            // and at 50 the candidate 25 clamps back to 50.
            case FONT_DOWN: {
                float fontSize = EpubPreferences.getFontSize();
                fontSize = Util.clamp(fontSize - EpubMenuProcessor.FONT_SIZE_CHANGE_STEP, FONT_SIZE_MIN,
                		EpubMenuProcessor.FONT_SIZE_MAX);
                // When clamping leaves the size as stored (at either end of the range), nothing is
                // broadcast, saved or toasted. Otherwise the engine is told first and then the
                // preference is saved.
                if (fontSize != EpubPreferences.getFontSize()) {
                    EpubBroadcastSender.setFontSize(mActivity, fontSize);
                    EpubPreferences.setFontSize(fontSize);
                    showToast("Font size: " + fontSize + "%");
                }
            }
                break;
            case FONT_UP: {
                // Mirror of FONT_DOWN: for example, 300 becomes 325, and at 325 the candidate 350
                // clamps back to 325, so nothing changes.
                float fontSize = EpubPreferences.getFontSize();
                fontSize = Util.clamp(fontSize + EpubMenuProcessor.FONT_SIZE_CHANGE_STEP, FONT_SIZE_MIN,
                        EpubMenuProcessor.FONT_SIZE_MAX);
                if (fontSize != EpubPreferences.getFontSize()) {
                    EpubBroadcastSender.setFontSize(mActivity, fontSize);
                    EpubPreferences.setFontSize(fontSize);
                    showToast("Font size: " + fontSize + " %");
                }
            }
                break;
            case BACK_TO_BOOKSHELF:
                // The bookshelf is started and the reader finished, so back from the shelf does
                // not return to this book.
                BookShelfLauncher.start(mActivity);
                mActivity.finish();
                break;
            case SOCIAL:
                setMenuState(MenuState.NO_BARS);
                tag = DialogFragmentTag.SOCIAL_SHARING;
                break;
            case SETTINGS: {
                tag = DialogFragmentTag.PREFERENCES;
                // Defaults to true whenever the activity, its fragment or the loaded book is
                // missing, so the settings dialog then treats the book as formatted.
                boolean isFormatted = true;
                EpubActivity activity = mActivity;
                if (activity != null) {
                    Epub3Fragment fragment = activity.getFragment();
                    if (fragment != null) {
                        EpubBook book = fragment.getBook();
                        if (book != null) {
                            isFormatted = book.isFormatted;
                        }
                    }
                }

                // The volume-button option is offered only on devices the device check does not
                // flag.
                boolean volumeButtonsEnabled = !CheckDevice.isBlackberryDevice();
                bundle = PreferencesDialogFragment.composeSettings(isFormatted, volumeButtonsEnabled);
                break;
            }
            default:
                break;
            }

            showMenuDialog(tag, bundle);
        }
    };

    private final EpubSearchListener mSearchListener = new EpubSearchListener() {
        @Override
        public void onSearchStart() {
            // Passes the search controller's pattern, the current spine index and the book to the
            // search screen, which answers under REQUEST_CODE_SEARCH.
            SearchActivity.startForResult(mActivity, EpubMenuProcessor.REQUEST_CODE_SEARCH,
                    mSearchController.getSearchPattern(), mEpub3Fragment.getEpubView().getCurrentPageIndex(),
                    mEpub3Fragment.getBook());
        }

        @Override
        public void onSearchReturn() {
        }

        @Override
        public void onSearchPrevious() {
        }

        @Override
        public void onSearchNext() {
        }

        @Override
        public void onSearchClose() {
            // Closing search goes to the state that back would lead to from the current menu
            // state.
            setMenuState(mMenuState.onBack());
        }
    };

    EpubSocialSharingListener mSocialListener = new EpubSocialSharingListener() {

        @Override
        public void onSharingStarted() {
            // Holds the orientation while a sharing screen is up; lockActivityOrientationTemp acts
            // only when no permanent rotation lock is set.
            lockActivityOrientationTemp();
        }

        @Override
        public void onSharingResult(int requestCode, DialogFragmentTag tag, Intent data) {
            // The orientation is released before the result dialog for the given tag is shown.
            unlockActivityOrientationTemp();
            showMenuDialog(tag, null);
        }
    };

    private final MenuDialogListener mDialogListener = new MenuDialogListener() {

        @Override
        public void onTextColorOkClick(int color) {
            // The color is stored first, because setTextAndBackColors re-reads both colors from
            // preferences before broadcasting them.
            EpubPreferences.setTextColor(color);
            setTextAndBackColors();
        }

        @Override
        public void onSocialTwitterClick() {
            proceedSharing(new EpubTwitterProvider(mActivity, mSocialListener));
        }

        @Override
        public void onSocialMailClick() {
            proceedSharing(new EpubEmailProvider(mActivity));
        }

        @Override
        public void onSocialGooglePlusClick() {
            proceedSharing(new EpubGooglePlusProvider(mActivity));
        }

        @Override
        public void onSocialFacebookClick() {
            // Orientation is locked before the Facebook screen starts and released in
            // onFacebookResult. Without a connection, it is released at once and the no-network
            // dialog is shown.
            mSocialListener.onSharingStarted();
            if (UtilsNetwork.isInternetConnection(mActivity)) {
                Intent i = new Intent(mActivity, FacebookActivity.class);
                mActivity.startActivityForResult(i, EpubMenuProcessor.REQUEST_CODE_FACEBOOK);
            } else {
                unlockActivityOrientationTemp();
                showErrorDialog();
            }
        }

        @Override
        public void onPreferencesVolumeButtonsClick(boolean isChecked) {
            setVolumeButtonsMode(isChecked);
        }

        @Override
        public boolean isPreferencesVolumeButtonsEnabled() {
            return getVolumeButtonsMode();
        }

        @Override
        public void onPreferencesTextColorClick() {
            showMenuDialog(DialogFragmentTag.TEXT_COLOR, null);
        }

        @Override
        public void onPreferencesFontClick() {
            showMenuDialog(DialogFragmentTag.FONT_FAMILY, null);
        }

        @Override
        public void onPreferencesBackgroundClick() {
            showMenuDialog(DialogFragmentTag.BACKGROUND_COLOR, null);
        }

        @Override
        public int onTextColorInit() {
            return EpubPreferences.getTextColor();
        }

        @Override
        public void onFontFamilyOkClick(int position) {
            try {
                // If mapping the position to a font family throws, the exception is dropped before
                // the preference is written, so nothing is stored or sent.
                String fontFamily = FontTypeUtils.getFontType(position);
                EpubPreferences.setFontType(position);
                EpubBroadcastSender.setFontType(mActivity, fontFamily);
            } catch (Exception ignored) {
            }
        }

        @Override
        public float onBrightnessInit() {
            // Reads the live window value, not the stored preference; see getWindowBrightness for
            // how an unset value is reported.
            return getWindowBrightness();
        }

        @Override
        public boolean onBrightnessInitAuto() {
            return getWindowBrightnessAuto();
        }

        @Override
        public int onFontFamilyInit() {
            return EpubPreferences.getFontType();
        }

        @Override
        public void onBackgroundColorOkClick(int color) {
            EpubPreferences.setBackgroundColor(color);
            setTextAndBackColors();
        }

        @Override
        public int onBackgroundColorInit() {
            return EpubPreferences.getBackgroundColor();
        }

        @Override
        public void onSaveNote(EpubAnnotation note) {
            // The annotation must really be an EpubNote or the cast throws ClassCastException; the
            // top bar is refreshed afterwards so it reflects the changed notes for the current
            // page.
            getLibrary().addEpub3Note((EpubNote) note);
            mTopBarController.update(getLibrary(), mEpub3Fragment.getEpubView());
        }

        @Override
        public void onUpdateNote(EpubAnnotation note) {
            getLibrary().updateEpub3Note((EpubNote) note);
            mTopBarController.update(getLibrary(), mEpub3Fragment.getEpubView());
        }

        @Override
        public void onDeleteNote(EpubAnnotation note) {
            getLibrary().deleteEpub3(note);
            mTopBarController.update(getLibrary(), mEpub3Fragment.getEpubView());
        }

        @Override
        public EpubAnnotation onCreateNote() {
            // Builds a note at the current reading spot with empty text; it is only written to the
            // library later, through onSaveNote.
            String bookId = getLibrary().getCurrentBookID();
            int spineIndex = mEpub3Fragment.getEpubView().getCurrentPageIndex();
            int minSpinePercent = mEpub3Fragment.getEpubView().getMinSpinePercent();
            // Same fallback as the bookmark: a negative spine percent becomes the minimum percent
            // of the visible range.
            int spinePercent = mEpub3Fragment.getEpubView().getSpinePercent() < 0 ? minSpinePercent : mEpub3Fragment
                    .getEpubView().getSpinePercent();

            return new EpubNote(-1, Long.valueOf(bookId), spineIndex, spinePercent, "", null);
        }

        @Override
        public List<EpubAnnotation> onGetNotes() {
            // Returns all notes of the current book; the overload below limits them to one spine
            // and percent range.
            Library library = getLibrary();
            String bookId = library.getCurrentBookID();
            return library.getEpub3Notes(bookId);
        }

        @Override
        public List<EpubAnnotation> onGetNotes(int spineIndex, int minSpinePercent, int maxSpinePercent) {
            Library library = getLibrary();
            String bookId = library.getCurrentBookID();
            return library.getEpub3Notes(bookId, spineIndex, minSpinePercent, maxSpinePercent);
        }

        @Override
        public void onBrightnessSubmit(float brightness, boolean isAuto) {
            // On submit, the auto flag is stored, then the brightness is applied and persisted; in
            // auto mode the slider value is replaced by the system brightness.
            setWindowBrightnessAuto(isAuto);
            setWindowBrightness(brightness, isAuto, true);
        }

        @Override
        public void onBrightnessChange(float brightness) {
            // Live preview while the slider moves: the window changes but nothing is persisted,
            // and auto mode is not applied.
            setWindowBrightness(brightness, false, false);
        }
    };

    private EpubHighlightsButtonsListener mHighlightListener = new EpubHighlightsButtonsListener() {
        @Override
        public void saveHighlight() {
            // Highlight mode is left locally before the engine is asked to save; the engine's
            // RESPONSE_SAVE_HIGHLIGHTS broadcast, when it arrives, is handled in mEpubReceiver.
            setHighlightMode(false);
            EpubBroadcastSender.requestToSaveHighlight(mActivity);
        }

        @Override
        public void cancelHighlight() {
            // Same local exit as saving, but the engine is told to drop the pending highlight.
            setHighlightMode(false);
            EpubBroadcastSender.requestToCancelHighlight(mActivity);
        }
    };

    private BroadcastReceiver mEpubReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The receiver is registered only for Outbox action names, so valueOf finds a
                // constant for every delivered action; any other action would throw
                // IllegalArgumentException.
                EpubActions.Outbox doAction = EpubActions.Outbox.valueOf(intent.getAction());
                switch (doAction) {
                case PERCENT_CALCULATING_PAGES:
                    // Defaults to -1 when the engine sends no progress extra.
                    int progress = intent.getIntExtra(BundleKeys.PROGRESS.name(), -1);
                    mSliderMenuController.setPagination(progress);
                    // Each top-bar use in this receiver is guarded against a null controller,
                    // while the slider controller is used without a check.
                    if (mTopBarController != null) {
                        mTopBarController.update(getLibrary(), mEpub3Fragment.getEpubView());
                    }
                    break;
                // Runs once pagination completes: caches the book, hands its page positions to the
                // slider, restores the top bar, and then stores and applies the page count.
                case END_CALCULATE_BOOK_PAGES:
                    Epub3Fragment fragment = mActivity.getFragment();

                    mEpubBook = fragment.getBook();
                    mSliderMenuController.setPagesPositionInfo(mEpubBook.pagePositionInfo);

                    mSliderMenuController.stopBookCalculating();
                    if (mTopBarController != null) {
                        mTopBarController.setVisible(true);
                    }

                    // Falls back to a single page when the book has no page position info; the
                    // NullPointerException from that case is caught and printed.
                    int totalPages = 1;
                    try {
                        totalPages = mEpubBook.pagePositionInfo.getTotalPagesCount();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                    fragment.getEpubView().setTotalPages(totalPages);
                    int currentPage = mEpub3Fragment.getEpubView().getCurrentPage();

                    ELog.c("epub", "Pagination finished [page %d of %d]", currentPage, totalPages);

                    // The total page count is saved for the current user's book and later for
                    // back-action progress, so both stores agree with the view.
                    UsersContract.User user = UsersContract.getCurrentUser(mActivity);
                    BooksContract.updateBookTotalPages(mActivity, user.bookId, totalPages);

                    mSliderMenuController.update(currentPage);
                    // The fragment is told after the view's total and the slider have been
                    // updated, so it sees the new page count.
                    fragment.paginationFinished();

                    // Update back action progress as well
                    Library.getInstance(mActivity).updateBackActionProgress(
                            Long.valueOf(Library.getInstance(mActivity).getCurrentBookID()),
                            UsersContract.getCurrentUserLogin(),
                            totalPages);
                    break;
                case BEGIN_CALCULATE_BOOK_PAGES:
                    // The top bar is hidden while pages are being counted and shown again when
                    // counting ends.
                    mSliderMenuController.startBookCalculating();
                    if (mTopBarController != null) {
                        mTopBarController.setVisible(false);
                    }
                    break;
                case READING_PROGRESS:
                    // A missing page extra arrives as -1 and is passed on to the slider unchanged.
                    int page = intent.getIntExtra(BundleKeys.PAGE.name(), -1);
                    mSliderMenuController.update(page);
                    if (mTopBarController != null) {
                        mTopBarController.update(getLibrary(), mEpub3Fragment.getEpubView());
                    }
                    break;
                case RESPONSE_SAVE_HIGHLIGHTS:
                    // Deletions and the new highlight are written first, and then the stored
                    // highlights of the reported spine are re-read and sent back, so the engine
                    // gets the saved state.
                    updateHighlightsInfo(intent);

                    // refresh stored highlights
                    int currentSpine = intent.getIntExtra(BundleKeys.CURRENT_SPINE.name(), -1);
                    retrieveStoredHighlights(currentSpine);
                    break;
                case RESPONSE_END_HIGHLIGHT_MODE:
                    // Ending highlight mode restores the bookmark and note buttons, hides every
                    // bar, and releases the temporary orientation hold taken when the mode
                    // started.
                    setHighlightMode(false);
                    if (mTopBarController != null) {
                        mTopBarController.setHighLightButtonState(false);
                    }
                    setMenuState(MenuState.NO_BARS);
                    unlockActivityOrientationTemp();
                    break;
                case RESPONSE_START_HIGHLIGHT_MODE:
                    // The highlight bottom bar is shown and the orientation held, so the selection
                    // isn't lost to a rotation while highlighting.
                    setHighlightMode(true);
                    if (mTopBarController != null) {
                        mTopBarController.setHighLightButtonState(true);
                    }
                    setMenuState(MenuState.TOP_AND_BOTTOM_HIGHLIGHT_MENU);
                    lockActivityOrientationTemp();
                    break;
                case REQUEST_STORED_HIGHLIGHTS:
                    // A missing spine extra becomes -1, which is passed on to the library query as
                    // it is.
                    int spineIndex = intent.getIntExtra(BundleKeys.CURRENT_SPINE.name(), -1);
                    retrieveStoredHighlights(spineIndex);
                    break;
                case TAP_MENU_ZONE_ACTION:
                    // A tap in the menu zone acts like the hardware menu key.
                    setMenuState(mMenuState.onMenu());
                    break;
                case GET_GOOGLE_PLUS_ACTION:
                    showMenuDialog(DialogFragmentTag.GET_GPLUS, null);
                    break;
                case SET_SEARCH_PATTERN:
                    // getExtras() must not be null here, or this line throws NullPointerException.
                    String searchPattern = intent.getExtras().getString(BundleKeys.SEARCH_PATTERN.name());
                    mSearchController.setSearchPattern(searchPattern);
                    break;
                case POSITION_CHANGED:
                    Bundle bundle = intent.getExtras();
                    long bookId = getLibrary().getCurrentBookId();
                    // The reading place is stored as a TextCursor whose second field holds the
                    // SPINE_PERCENT value; getInt yields 0 for a missing key.
                    int spine = bundle.getInt(BundleKeys.SPINE_INDEX.name());
                    int word = bundle.getInt(BundleKeys.SPINE_PERCENT.name());
                    TextCursor actualBookPosition = new TextCursor(spine, word);
                    if (actualBookPosition != null) {
                        SQLiteLibrary library = SQLiteLibrary.getInstance();
                        library.setReadingPlaceForBookId(bookId, actualBookPosition);
                        library.setReadingPlaceStateForBookId(bookId, 1);
                    }
                    break;
                case POSITION_CHANGED_DRAMATICALLY:
                    bundle = intent.getExtras();
                    spine = bundle.getInt(BundleKeys.SPINE_INDEX.name());
                    word = bundle.getInt(BundleKeys.SPINE_PERCENT.name());
                    // Records a back-navigation point with the position, progress and summary from
                    // the engine; the flag defaults to false when absent.
                    boolean isLastBackActionUpdated = bundle.getBoolean(BundleKeys.UPDATE_LAST_BACK_ACTION.name(),
                            false);
                    bookId = Long.valueOf(Library.getInstance(mActivity).getCurrentBookID());
                    TextCursor position = new TextCursor(spine, word);
                    progress = bundle.getInt(BundleKeys.PROGRESS.name());
                    String summary = bundle.getString(BundleKeys.SUMMARY.name());

                    ELog.v(101012,
                            "POSITION_CHANGED_DRAMATICALLY. bookId: %d, spine: {%d, %d}, progress: %d",
                            bookId, position.paragraph, position.word, progress);
                    Library.getInstance(mActivity).addBackAction(bookId,
                            UsersContract.getCurrentUserLogin(),
                            position,
                            progress,
                            summary,
                            isLastBackActionUpdated);
                    break;
                case SHOW_MEDIA_PLAYER:
                    String uriString = intent.getStringExtra(BundleKeys.MEDIA_URI.name());
                    // The media URI string is parsed and shown in a dialog over the reader.
                    MediaDialogFragment.show(mActivity.getSupportFragmentManager(), Uri.parse(uriString));
                    break;
                case REDOWNLOAD_BOOK_DIALOG:
                    // Redownload is offered in the error dialog only for books that were imported
                    // or are preinstalled; for other books the flag is left out of the bundle.
                    Bundle dialogBundle = new Bundle();
                    bookId = Library.getInstance(mActivity).getCurrentBookId();
                    if (BooksContract.isBookImported(context, bookId) || EBook.isPreinstalled(bookId)) {
                        dialogBundle.putBoolean(IntentKey.shouldAllowRedownload.name(), true);
                    }
                    showMenuDialog(DialogFragmentTag.BOOK_ERROR, dialogBundle);
                    break;
                case REDOWNLOAD_BOOK:
                    BookShelfLauncher.startAndRedownloadBook(context);
                    break;
                case CLOSE:
                    // Starts the bookshelf without finishing this activity, unlike
                    // BACK_TO_BOOKSHELF in the slider menu.
                    BookShelfLauncher.start(context);
                    break;
                default:
                    break;
                }
            }
        }

        // Applies the engine's highlight changes to the library: first each listed deletion by id,
        // then at most one added highlight, stamped with the current date and its spine percent.
        private void updateHighlightsInfo(Intent intent) {
            String bookId = getLibrary().getCurrentBookID();
            if (intent.getExtras().containsKey(BundleKeys.DELETED_HIGHLIGHTS.name())) {
                // Unchecked cast: the extra must be an ArrayList of Highlight. A null or empty
                // list deletes nothing.
                ArrayList<Highlight> toBeDeleted = (ArrayList<Highlight>) intent
                        .getSerializableExtra(BundleKeys.DELETED_HIGHLIGHTS.name());
                if (toBeDeleted != null && toBeDeleted.size() > 0) {
                    for (Highlight hl : toBeDeleted) {
                        getLibrary().deleteEpub3(hl.getId());
                    }
                }
            }
            if (intent.getExtras().containsKey(BundleKeys.ADDED_HIGHLIGHT.name())) {
                Highlight addedHL = (Highlight) intent.getSerializableExtra(BundleKeys.ADDED_HIGHLIGHT.name());
                getLibrary().addEpub3Highlight(
                        new EpubHighlight(-1, Long.valueOf(bookId), addedHL.getSpinePercent(), new Date(), addedHL));
            }
        }

        // Reads the stored highlights of one spine for the current book and sends them to the
        // engine. A null result sends nothing, while an empty list sends an empty response.
        private void retrieveStoredHighlights(int spineIndex) {
            String bookId = getLibrary().getCurrentBookID();
            List<EpubAnnotation> items = getLibrary().getEpub3Highlights(bookId, spineIndex);

            ELog.v(46001, "retrieveStoredHighlights %s", items);

            if (items != null) {
                ArrayList<Highlight> hlList = new ArrayList<Highlight>();

                for (IAnnotation item : items) {
                    // Each stored item must be an EpubHighlight or the cast throws; only the
                    // wrapped Highlight is sent to the engine.
                    hlList.add(((EpubHighlight) item).getHighlight());
                }

                EpubBroadcastSender.responseStoredHighlight(mActivity, spineIndex, hlList);
            }
        }
    };

    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The constant is compared first, so an intent without an action is simply ignored.
            if ("com.evderio.ebookreader.ACTIVITY_FINISH_READER".equals(intent.getAction())) {
                mActivity.finish();
            }
        }
    };

    /*************************************************************************************************
     * constructor
     ************************************************************************************************/

    public EpubMenuProcessor(EpubActivity activity) {
        mActivity = activity;
        // The stored background color is applied before init, so the window shows it while the
        // rest is set up.
        setActivityBackground();
        init();
    }

    private void init() {
        // The slider controller is created first, because setMenuState and initRotationLock below
        // both use it.
        initSliderMenu();
        // The fragment and all controllers must exist before setMenuState, since
        // refreshMenuVisibility reaches each of them once a book is loaded.
        mEpub3Fragment = (Epub3Fragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.epub3_fragment);

        mTopBarController = EpubTopBarController.createFromParentView(mActivity.findViewById(R.id.topbar),
                mTopBarListener);

        mHighlightsController = new EpubHighlightPanelController(mActivity, mHighlightListener);
        mSearchController = new EpubSearchController(mActivity, mSearchListener);
        setMenuState(MenuState.NO_BARS);

        // Stored night and volume-button modes are reapplied; setNightMode writes the value back
        // and pushes colors to the engine.
        setNightMode(EpubPreferences.getNightMode());
        setVolumeButtonsMode(EpubPreferences.getVolumeButtonsMode());
        initRotationLock();
    }

    private void initSliderMenu() {
        FrameLayout menuContainer = (FrameLayout) mActivity.findViewById(R.id.menuContainer);
        CustomProgressBar customProgressBar = (CustomProgressBar) mActivity.findViewById(R.id.custom_progress_bar);
        // The slider controller gets both the menu container and the progress bar; its button
        // clicks arrive in mSliderListener.
        mSliderMenuController = new EpubSliderMenuController(mActivity, menuContainer, customProgressBar);
        mSliderMenuController.setSliderMenuListener(mSliderListener);
    }

    /*************************************************************************************************
     * Constants
     ************************************************************************************************/
    private static final int REQUEST_CODE_FACEBOOK = 300;
    /**
     * The request codes are distinct, so results from search, contents, bookmarks and Facebook can
     * be told apart.
     */
    private static final int REQUEST_CODE_SEARCH = 111;
    private static final int REQUEST_CODE_TABLE_OF_CONTENT = 113;
    private static final int REQUEST_CODE_BOOKMARKS_FOR_READER = 112;

    /**
     * Font size is a percentage: from 50 to 325 in steps of 25 gives eleven steps, or twelve
     * distinct sizes.
     */
    private static final float FONT_SIZE_MIN = 50;
    private static final float FONT_SIZE_MAX = 325;
    private static final float FONT_SIZE_CHANGE_STEP = 25;

    /*************************************************************************************************
     * menu state logic
     ************************************************************************************************/
    private void setMenuState(MenuState newMenuState) {
        // The state is always recorded, even when refreshMenuVisibility skips the view updates
        // because no book is loaded yet.
        mMenuState = newMenuState;
        refreshMenuVisibility();
    }

    private void refreshMenuVisibility() {
        // Without a loaded book nothing is shown or hidden; the saved state takes effect on the
        // next call made after the book exists.
        if (getBook() != null) {
            if (mMenuState.isShowSlideMenu()) {
                // The prepaginated flag and the lock icon are refreshed on each open, since the
                // book and the rotation lock can change between openings.
                boolean isFormatted = getBook().isFormatted;
                mTopBarController.setPrepaginated(isFormatted);
                mSliderMenuController.setPrepaginated(isFormatted);
                // The icon shows locked whenever the stored rotation lock is anything other than
                // UNSPECIFIED.
                mSliderMenuController.setOrientationLockIcon(!isLockUnspecified());
                mSliderMenuController.openSliderMenu();
            } else {
                mSliderMenuController.closeSliderMenu();
            }

            if (mMenuState.isShowTopMenu()) {
                mTopBarController.show();
            } else {
                mTopBarController.hide();
            }

            if (mMenuState.isShowTopSearchMenu()) {
                mSearchController.showSearchBar();
            } else {
                mSearchController.hideSearchBar();
            }

            if (mMenuState.isShowBottomSearchMenu()) {
                mSearchController.showNavigationBar();
            } else {
                mSearchController.hideNavigationBar();
            }

            if (mMenuState.isShowBottomHighLightMenu()) {
                mHighlightsController.showBottomBar();
            } else {
                mHighlightsController.hideBottomBar();
            }
        }
    }

    /*************************************************************************************************
     * event handlers
     ************************************************************************************************/

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true when the key was handled here, so the activity's default handling is
        // skipped.
        boolean result = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // When no back state exists, false is returned and the activity's default back
            // behavior runs.
            if (mMenuState.onBack() != null) {
                setMenuState(mMenuState.onBack());
            } else {
                result = false;
            }
            break;
        case KeyEvent.KEYCODE_MENU:
            // The menu key is always consumed and moves to whatever state onMenu gives.
            setMenuState(mMenuState.onMenu());
            break;
        default:
            result = false;
        }

        return result;
    }

    private void showToast(String message, boolean center) {
        // A toast still on screen is cancelled, so the new message replaces it at once.
        if (mToast != null) {
            mToast.cancel();
        }

        mToast = Toast.makeText(mActivity, message, Toast.LENGTH_SHORT);
        if (center) {
            mToast.setGravity(Gravity.CENTER, 0, 0);
        }

        mToast.show();
    }

    private void showToast(String message) {
        showToast(message, true);
    }

    /**
     * A null tag, or a tag the factory returns no fragment for, does nothing. Otherwise the dialog
     * is shown under the tag's name with the shared listener, and the bars are hidden.
     */
    private void showMenuDialog(DialogFragmentTag tag, Bundle bundle) {
        if (tag != null) {

            AbstractDialogFragment f = DialogFragmentFactory.newInstance(tag, bundle);
            if (f != null) {
                f.setListener(mDialogListener);
                f.show(mActivity.getSupportFragmentManager(), tag.name());
                setMenuState(MenuState.NO_BARS);
            }
        }
    }

    private Library getLibrary() {
        return Library.getInstance(mActivity);
    }

    private EpubBook getBook() {
        // Returns null until the fragment has a book; refreshMenuVisibility relies on this to skip
        // its work.
        return mActivity.getFragment().getBook();
    }

    /**
     * Public entry that redraws the top bar for the current page from the library's stored
     * annotations.
     */
    public void refreshTopBar() {
        mTopBarController.update(getLibrary(), mEpub3Fragment.getEpubView());
    }

    private void setNightMode(boolean isNightMode) {
        // The flag is written to ReaderPreferences, and the colors are re-read from
        // EpubPreferences only after this write.
        ReaderPreferences.setNightMode(isNightMode);

        setTextAndBackColors();
        setActivityBackground();
    }

    private void setTextAndBackColors() {

        int textColor = EpubPreferences.getTextColor();
        int backColor = EpubPreferences.getBackgroundColor();

        // Both colors are always sent together to the engine, and the activity background is
        // matched to the new background color.
        EpubBroadcastSender.setTextAndBackColors(mActivity, textColor, backColor);
        setActivityBackground();
    }

    private void setActivityBackground() {
        mActivity.setBackgroundColor(EpubPreferences.getBackgroundColor());
    }

    private float getWindowBrightness() {
        // Android reports -1 when the window does not override brightness; abs turns that into 1,
        // so an unset window reads as full brightness.
        return Math.abs(mActivity.getWindow().getAttributes().screenBrightness);
    }

    private void setWindowBrightness(float value, boolean isAuto, boolean isSubmit) {

        if (isAuto) {
            // In auto mode the given value is ignored and the system screen brightness is used
            // instead.
            value = UtilsSettings.getScreenBrightness(mActivity);
        }

        // Values below 0.01 are raised, so for example a slider at 0 sets 0.01 instead of 0.
        value = Math.max(value, 0.01f);

        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        params.screenBrightness = value;
        mActivity.getWindow().setAttributes(params);

        // Only a submit persists the auto flag and the applied value; previews change the window
        // alone.
        if (isSubmit) {
            ReaderPreferences.setBrightnessAuto(isAuto);
            ReaderPreferences.setBrightness(value);
        }
    }

    private boolean getWindowBrightnessAuto() {
        // Returns the stored auto flag, not anything read from the window.
        return ReaderPreferences.getBrightnessAuto();

    }

    private void setWindowBrightnessAuto(boolean isAuto) {
        ReaderPreferences.setBrightnessAuto(isAuto);
    }

    private void initRotationLock() {
        int rotationLockMode = EpubPreferences.getRotationLock();

        // With no stored lock, the current orientation is held for 3000 ms and then released; a
        // stored lock mode is applied directly instead.
        if (rotationLockMode == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            mSliderMenuController.setOrientationLockIcon(false);
            ScreenOrientation.lock(mActivity);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    ScreenOrientation.unlock(mActivity);
                }
            }, 3000);
        } else {
            mSliderMenuController.setOrientationLockIcon(true);
            mActivity.setRequestedOrientation(rotationLockMode);
        }
    }

    private boolean isLockUnspecified() {
        return EpubPreferences.getRotationLock() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    }

    private void switchRotationLock() {
        // Locks when no lock is stored and unlocks otherwise; the mode returned by
        // ScreenOrientation is what gets saved.
        boolean needToLock = isLockUnspecified();
        int rotationLockMode = ScreenOrientation.setLock(mActivity, needToLock);

        ReaderPreferences.setRotationLock(rotationLockMode);

        mSliderMenuController.setOrientationLockIcon(needToLock);
    }

    private void unlockActivityOrientationTemp() {
        // The temporary lock and unlock act only when the user has no permanent rotation lock, so
        // a permanent lock is never undone by them.
        if (isLockUnspecified()) {
            ScreenOrientation.unlock(mActivity);
        }
    }

    private void lockActivityOrientationTemp() {
        if (isLockUnspecified()) {
            ScreenOrientation.lock(mActivity);
        }
    }

    private void setVolumeButtonsMode(boolean isEnabled) {
        // The preference is saved and the activity is told the new mode in the same call.
        EpubPreferences.setVolumeButtonsMode(isEnabled);
        mActivity.setVolumeButtonsMode(isEnabled);
    }

    private boolean getVolumeButtonsMode() {
        return EpubPreferences.getVolumeButtonsMode();
    }

    public void onFacebookResult(int requestCode, int resultCode, Intent data) {
        // Only the Facebook request code is handled. OK shows the success dialog, CANCELED the
        // error dialog, and any other result leaves tag null, so no dialog appears.
        if (requestCode == REQUEST_CODE_FACEBOOK) {
            DialogFragmentTag tag = null;
            if (resultCode == Activity.RESULT_OK) {
                tag = DialogFragmentTag.SHARE_SUCCESS;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                tag = DialogFragmentTag.SHARE_ERROR;
            }
            
            // Releases the orientation held since onSocialFacebookClick, under the same
            // no-permanent-lock condition.
            if (isLockUnspecified()) {
                ScreenOrientation.unlock(mActivity);
            }
            
            showMenuDialog(tag, null);
        }
    }

    private void proceedSharing(EpubSocialProvider provider) {
        // Providers that report no SDK support do nothing. Otherwise the current book is shared
        // only when a network connection exists, and the no-network dialog is shown when it does
        // not.
        if (provider.isFeaturedBySDK()) {

            EBook book = Library.getInstance(mActivity).getCurrentBook();

            if (UtilsNetwork.isInternetConnection(mActivity)) {
                provider.shareMessage(book);
            } else {
                showErrorDialog();
            }
        }
    }

    private void showErrorDialog() {
        showMenuDialog(DialogFragmentTag.NO_NETWORK_CONNECTION, null);
    }

    private void setHighlightMode(boolean isHighLightMode) {
        // The panel is updated first, and then the bookmark and note buttons are hidden while
        // highlighting and shown again after it.
        mHighlightsController.setHighlightMode(isHighLightMode);

        if (mTopBarController != null) {
            mTopBarController.setBookmarkButtonsVisibility(!isHighLightMode);
            mTopBarController.setNoteButtonsVisibility(!isHighLightMode);
        }
    }

    public void onDestroy() {
        // Both receivers must have been registered in onStart; unregistering one that was never
        // registered throws IllegalArgumentException.
        mActivity.unregisterReceiver(mFinishReceiver);
        mActivity.unregisterReceiver(mEpubReceiver);
    }

    public void onStart() {
        IntentFilter intentFilter = new IntentFilter();
        // Every Outbox action is added, which is what lets mEpubReceiver call valueOf on any
        // intent it receives.
        for (EpubActions.Outbox action : EpubActions.Outbox.values()) {
            intentFilter.addAction(action.name());
        }

        registerAppReceiver(mEpubReceiver, intentFilter);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.evderio.ebookreader.ACTIVITY_FINISH_READER");
        registerAppReceiver(mFinishReceiver, intentFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a receiver needs an export flag; RECEIVER_NOT_EXPORTED keeps other apps from
        // delivering to it, while older versions use the plain registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mActivity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mActivity.registerReceiver(receiver, filter);
        }
    }
}
