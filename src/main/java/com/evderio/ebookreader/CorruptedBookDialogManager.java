/*
 * Manages three dialogs shown when a book fails to open: one offers a redownload, one opens a
 * support page, and one removes the book from the bookshelf. The show methods record which dialog
 * is pending and, for the two book-specific dialogs, the pair of ids their actions need. saveState
 * writes the pending choice and ids to a Bundle only while a dialog is visible. restoreState reads
 * them back and shows the same dialog again, so both must use the same keys. All dialogs are built
 * once in the constructor for the given Context.
 */
package com.evderio.ebookreader;

import android.content.Context;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.cloudmsg.UtilNotification;
import com.evderio.ebookreader.db.contracts.BooksContract;
import com.evderio.ebookreader.db.contracts.DownloadsContract;
import com.evderio.ebookreader.startup.SplashActivity;
import com.evderio.ebookreader.ui.MainActivity;

import rx.functions.Action0;

public class CorruptedBookDialogManager {

    /**
     * The positive buttons act through these Action0 fields rather than calling the methods
     * directly.
     */
    private final Action0 onRedownload = this::redownloadBook;
    private final Action0 onRemoveFromBookshelf = this::removeFromBookshelf;
    private Context context;
    /**
     * bookId goes to BooksContract and DownloadsContract, and ebcBookId to SplashActivity and
     * DownloadsContract; the show methods or restoreState set both before a positive button can
     * use them.
     */
    private long bookId, ebcBookId;
    private MaterialDialog redownloadDialog, supportDialog, removeDialog;
    /**
     * Which dialog to recreate after restoration; starts as NOTHING.
     */
    private DialogAction pendingDialog;

    public CorruptedBookDialogManager(Context context) {
        this.context = context;
        pendingDialog = DialogAction.NOTHING;

        createDialogs();
    }

    /**
     * The three dialogs share the same message and differ only in their positive action; each
     * negative button just dismisses its own dialog.
     */
    private void createDialogs() {
        redownloadDialog = new MaterialDialog.Builder(context)
                .content(R.string.message_book_wont_open)
                .positiveText(R.string.corrupted_book_dialog_action_redownload)
                .onPositive((dialog, which) -> onRedownloadClicked(dialog, which))
                .negativeText(R.string.corrupted_book_dialog_action_cancel)
                .onNegative((dialog, which) -> onRedownloadCancelled(dialog, which))
                .build();

        supportDialog = new MaterialDialog.Builder(context)
                .content(R.string.message_book_wont_open)
                .positiveText(R.string.corrupted_book_dialog_action_support)
                .onPositive((dialog, which) -> onSupportClicked(dialog, which))
                .negativeText(R.string.corrupted_book_dialog_action_cancel)
                .onNegative((dialog, which) -> onSupportCancelled(dialog, which))
                .build();

        removeDialog = new MaterialDialog.Builder(context)
                .content(R.string.message_book_wont_open)
                .positiveText(R.string.corrupted_book_dialog_action_remove_from_bookshelf)
                .onPositive((dialog, which) -> onRemoveClicked(dialog, which))
                .negativeText(R.string.corrupted_book_dialog_action_cancel)
                .onNegative((dialog, which) -> onRemoveCancelled(dialog, which))
                .build();
    }

    private void onRedownloadClicked(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        onRedownload.call();
    }

    private void onRedownloadCancelled(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        redownloadDialog.dismiss();
    }

    private void onSupportClicked(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        // Needs no book ids, which is why saveState stores none for the support dialog.
        MainActivity.openStoreUrl(context, "https://sec.bookshop.example/account/ticket.asp");
    }

    private void onSupportCancelled(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        supportDialog.dismiss();
    }

    private void onRemoveClicked(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        onRemoveFromBookshelf.call();
    }

    private void onRemoveCancelled(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
        removeDialog.dismiss();
    }

    private void redownloadBook() {
        restoreBook(bookId, ebcBookId);
    }

    private void cancelNotification(Integer id) {
        UtilNotification.cancelNotification(context, id);
    }

    private void removeFromBookshelf() {
        // cancelNotification is passed in as a callback that takes a notification id.
        DownloadsContract.removeBookDownload(context, ebcBookId, bookId, this::cancelNotification);
    }

    /**
     * saveState uses this to skip saving when no dialog is visible.
     */
    private boolean isDialogShowing() {
        return removeDialog.isShowing()
                || supportDialog.isShowing()
                || redownloadDialog.isShowing();
    }

    private void restoreBook(long bookId, long ebcBookId) {
        // Marks the book as redownloaded before relaunching the splash screen for ebcBookId.
        BooksContract.setRedownloaded(context, bookId, true);
        SplashActivity.launchForBook(context, ebcBookId);
    }

    public void showSupportDialog() {
        // pendingDialog is set before showing, so saveState records the right dialog.
        pendingDialog = DialogAction.SHOW_SUPPORT_DIALOG;
        supportDialog.show();
    }

    public void dismissAll() {
        removeDialog.dismiss();
        supportDialog.dismiss();
        redownloadDialog.dismiss();
    }

    public void saveState(Bundle bundle) {
        // When nothing is written, a fresh instance restoring from this bundle stays at NOTHING.
        if (!isDialogShowing()) {
            return;
        }

        bundle.putSerializable("dm_action", pendingDialog);
        // Ids are saved only for the two book-specific dialogs, under the keys restoreState reads.
        if (pendingDialog != DialogAction.SHOW_SUPPORT_DIALOG) {
            bundle.putLong("dm_book_id", bookId);
            bundle.putLong("dn_ebc_book_id", ebcBookId);
        }
    }

    public void showCorruptedBookDialog(final long bookId, long ebcBookId) {

        pendingDialog = DialogAction.SHOW_CORRUPTED_BOOK_DIALOG;
        this.bookId = bookId;
        this.ebcBookId = ebcBookId;
        // SHOW_CORRUPTED_BOOK_DIALOG is shown as removeDialog, both here and in restoreState.
        removeDialog.show();
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("dm_action")) {
            pendingDialog = (DialogAction) savedInstanceState.getSerializable("dm_action");
        }

        // Each case recreates the recorded dialog, reloading both ids first for the book-specific
        // ones; for example, a saved SHOW_REDOWNLOAD_DIALOG reads dm_book_id and dn_ebc_book_id
        // and then shows redownloadDialog.
        switch (pendingDialog) {
            case NOTHING:
                break;
            case SHOW_CORRUPTED_BOOK_DIALOG:
                bookId = savedInstanceState.getLong("dm_book_id");
                ebcBookId = savedInstanceState.getLong("dn_ebc_book_id");
                removeDialog.show();
                break;
            case SHOW_REDOWNLOAD_DIALOG:
                bookId = savedInstanceState.getLong("dm_book_id");
                ebcBookId = savedInstanceState.getLong("dn_ebc_book_id");
                redownloadDialog.show();
                break;
            case SHOW_SUPPORT_DIALOG:
                supportDialog.show();
                break;
        }
    }

    public void showRedownloadDialog(final long bookId, long ebcBookId) {

        pendingDialog = DialogAction.SHOW_REDOWNLOAD_DIALOG;
        this.bookId = bookId;
        this.ebcBookId = ebcBookId;
        redownloadDialog.show();
    }

    /**
     * Serializable values stored in the Bundle under dm_action.
     */
    private enum DialogAction {
        NOTHING,
        SHOW_CORRUPTED_BOOK_DIALOG,
        SHOW_REDOWNLOAD_DIALOG,
        SHOW_SUPPORT_DIALOG
    }
}
