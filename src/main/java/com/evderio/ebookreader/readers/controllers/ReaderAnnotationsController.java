/*
 * Handles bookmarks, notes and highlights from the reader's action-bar menu. onOptionsItemSelected
 * sends each item to toggleBookmark, the note dialogs or the highlight calls. Bookmark and note
 * data go through the app annotation listener, while highlight actions go to the reader's
 * annotations listener. Note dialogs report when they open and close to an optional dialog-state
 * listener. updateMenu marks the icons by whether bookmarks or notes fall between the fragment's
 * first and last visible positions. release nulls the listeners and the activity, which the other
 * methods use, so it belongs at the end of the controller's life.
 */
package com.evderio.ebookreader.readers.controllers;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.listeners.AppAnnotationListener;
import com.evderio.ebookreader.readers.listeners.ReaderAnnotationsListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.models.ReaderAnnotation;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.readers.ui.ReaderController;
import com.evderio.ebookreader.utils.UtilsUi;

import java.util.Date;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public class ReaderAnnotationsController<
        Reader extends ReaderFragment
> {
    private ReaderActivity activity;

    /**
     * Holds only the latest note edit dialog, never the list dialog. It stays set after dismissal,
     * so confirmDialog also checks isShowing.
     */
    private MaterialDialog dialog;

    private final Reader readerFragment;
    private ReaderPlugin plugin;
    private ReaderAnnotationsListener annotationsListener;

    private AppAnnotationListener appAnnotationListener;
    /**
     * Wrapping the listener means a null passed to the constructor is skipped by
     * notifyDialogState.
     */
    private Optional<ReaderController.DialogStateListener> dialogStateListener = Optional.empty();
    /**
     * updateMenu reads this flag. Changing it through setMenuItemsVisible has no effect until the
     * menu is rebuilt, for example by invalidateMenu.
     */
    private boolean menuItemsVisible = true;
    /**
     * Built with the constructing thread's Looper, so every post and postDelayed below runs on
     * that thread.
     */
    private Handler handler = new Handler();

    public ReaderAnnotationsController(
            Reader readerFragment,
            ReaderActivity activity,
            ReaderPlugin plugin,
            ReaderAnnotationsListener annotationsListener,
            AppAnnotationListener appAnnotationListener,
            ReaderController.DialogStateListener dialogStateListener) {
        this.readerFragment = readerFragment;
        this.activity = activity;
        this.plugin = plugin;
        this.annotationsListener = annotationsListener;
        this.appAnnotationListener = appAnnotationListener;
        this.dialogStateListener = Optional.ofNullable(dialogStateListener);
    }

    private MaterialDialog.Builder newDialogBuilder() {
        return new MaterialDialog.Builder(activity);
    }

    /**
     * With a note to update, the dialog is filled with its text, uses the edit title and adds a
     * red delete button. With null, it creates a new note at currentPosition.
     * notifyDialogState(true) here is balanced by the dismiss listener's false, whichever button
     * closes the dialog.
     */
    private void showNoteDialog(PositionTextCursor currentPosition, ReaderAnnotation annotationToUpdate) {
        notifyDialogState(true);
        final EditText editText = (EditText) LayoutInflater.from(activity).inflate(R.layout.dialog_note_edit, null);
        int title;
        MaterialDialog.Builder builder = newDialogBuilder();
        if (annotationToUpdate != null) {
            editText.setText(annotationToUpdate.text);
            title = R.string.notes_title_edit;
            builder = builder.neutralText(R.string.btn_delete)
                    .neutralColor(ContextCompat.getColor(activity, R.color.danger));
        } else {
            title = R.string.notes_title_create;
        }
        // autoDismiss(false) stops the buttons from closing the dialog themselves. Each handler
        // dismisses it, and the save and cancel handlers first ask to hide the soft keyboard.
        dialog = builder
                .title(title)
                .customView(editText, true)
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_cancel)
                .autoDismiss(false)
                .onPositive((dialog, which) -> saveNote(editText, annotationToUpdate, currentPosition, dialog, which))
                .onNegative((dialog, which) -> onNoteDialogCancel(dialog, which))
                .onNeutral((dialog, which) -> deleteNote(annotationToUpdate, dialog, which))
                .dismissListener(di -> onNoteDialogDismiss(di))
                .show();

        // Posted so that focus and the keyboard are requested after show has returned, not while
        // the dialog is still being built.
        handler.post(() -> showKeyboard(editText));
    }

    private void showNoteList(PositionTextCursor currentPosition, List<ReaderAnnotation> notes) {
        notifyDialogState(true);
        // One row per note, showing its text (material-dialogs 0.9.6 takes a list of items, not a
        // ListAdapter with a callback).
        newDialogBuilder()
                .title(R.string.notes_title_list)
                .items(StreamSupport.stream(notes).map(note -> note.text).collect(Collectors.toList()))
                .itemsCallback((dialog, itemView, which, text) -> onNoteSelected(currentPosition, notes, dialog, itemView, which, text))
                .positiveText(R.string.btn_ok)
                .negativeText(R.string.btn_create)
                .onNegative((dialog, which) -> onCreateNoteClicked(currentPosition, dialog, which))
                .dismissListener(di -> onNoteListDismiss(di))
                .show();
    }

    private static void notifyListener(boolean show, ReaderController.DialogStateListener l) {
        l.onStateChanged(show);
    }

    /**
     * Empty text saves nothing but still closes the dialog. Clearing an existing note's text
     * leaves its old text in place rather than deleting it. Only a new note refreshes the menu,
     * because only creation can change whether notes exist in range.
     */
    private void saveNote(EditText editText, ReaderAnnotation annotationToUpdate, PositionTextCursor currentPosition, MaterialDialog dialog, DialogAction which) {
        String note = editText.getText().toString();
        if (!TextUtils.isEmpty(note)) {
            if (annotationToUpdate == null) {
                //new annotation
                ReaderAnnotation annotation = new ReaderAnnotation();
                annotation.type = ReaderAnnotation.Type.NOTE;
                annotation.text = note;
                annotation.position = currentPosition;
                annotation.createdAt = new Date();
                appAnnotationListener.addAnnotation(activity, annotation);
                invalidateMenu();
            } else {
                annotationToUpdate.text = note;
                appAnnotationListener.updateAnnotation(activity, annotationToUpdate);
            }
        }
        UtilsUi.hideSoftInput(activity, editText);
        // Dismissal is posted through the handler after the keyboard-hide request instead of
        // happening at once.
        UtilsUi.postDelayed(handler, () -> dialog.dismiss());
    }

    private void onNoteDialogCancel(MaterialDialog dialog, DialogAction which) {
        final View v = dialog.getCustomView();
        // The custom view is the inflated EditText, so the cast to TextView holds when it is
        // present.
        if (v != null) {
            UtilsUi.hideSoftInput(activity, (TextView) v);
        }
        UtilsUi.postDelayed(handler, () -> dialog.dismiss());
    }

    private void deleteNote(ReaderAnnotation annotationToUpdate, MaterialDialog dialog, DialogAction which) {
        // Closes immediately, then refreshes the menu because removing the last visible note
        // changes the notes icon.
        appAnnotationListener.deleteAnnotation(activity, annotationToUpdate);
        dialog.dismiss();
        invalidateMenu();
    }

    private void onNoteDialogDismiss(DialogInterface dialogInterface) {
        notifyDialogState(false);
    }

    private void showKeyboard(EditText editText) {
        UtilsUi.focusAndShowKeyboard(activity, editText);
    }

    /**
     * Closes the list, then opens the chosen note for editing once the list's dismiss is reported.
     */
    private void onNoteSelected(PositionTextCursor currentPosition, List<ReaderAnnotation> notes, MaterialDialog dialog, View itemView, int which, CharSequence text) {
        dialog.dismiss();
        // which indexes notes directly, because showNoteList built the items from notes in the
        // same order.
        handler.post(() -> showNoteDialog(currentPosition, notes.get(which)));
    }

    private void onCreateNoteClicked(PositionTextCursor currentPosition, MaterialDialog dialog, DialogAction which) {
        dialog.dismiss();
        // Opens the create form (null annotation) at the position captured when the list was
        // shown, not at a fresh one.
        handler.post(() -> showNoteDialog(currentPosition, null));
    }

    private void onNoteListDismiss(DialogInterface dialogInterface) {
        notifyDialogState(false);
    }

    private void notifyDialogState(boolean show) {
        dialogStateListener.ifPresent(l -> notifyListener(show, l));
    }

    /**
     * Does nothing outside the reading view. It looks up notes between the first and last visible
     * positions. If there are none, it opens the create dialog directly. Otherwise it lists them,
     * so two notes on screen give a two-item list with a Create button.
     */
    private void showNotesDialog() {
        if (!readerFragment.usesReadingView()) {
            return;
        }
        PositionTextCursor currentPosition = readerFragment.getCurrentPosition();
        PositionTextCursor startPosition = readerFragment.getFirstPosition();
        PositionTextCursor endPosition = readerFragment.getLastPosition();

        List<ReaderAnnotation> notes = appAnnotationListener.getAnnotationsInRange(activity,
                ReaderAnnotation.Type.NOTE, startPosition, endPosition);

        if (notes.isEmpty()) {
            showNoteDialog(currentPosition, null);
        } else {
            showNoteList(currentPosition, notes);
        }
    }

    public void saveHighlight() {
        // The null checks in the highlight methods cover the state after release has cleared the
        // listener.
        if (annotationsListener != null)
            annotationsListener.onHighlightSave();
    }

    /**
     * Clicks the open note dialog's OK button, which runs saveNote. It is a no-op when no note
     * dialog is showing or outside the reading view.
     */
    public void confirmDialog() {
        if (!readerFragment.usesReadingView()) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            View positive = dialog.getActionButton(DialogAction.POSITIVE);
            if (positive != null)
                positive.performClick();
        }

    }

    public void setMenuItemsVisible(boolean menuItemsVisible) {
        this.menuItemsVisible = menuItemsVisible;
    }

    /**
     * Locking turns off touch zones and sets the action-bar display options. Unlocking turns touch
     * zones back on but leaves the display options as they were.
     */
    public void setScreenLocked(boolean locked, ReaderController readerController) {
        readerFragment.setTouchZonesEnabled(!locked);
        if (locked) {
            readerController.setActionBarDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        }
    }

    public void invalidateMenu() {
        activity.invalidateOptionsMenu();
    }

    /**
     * Both counts run only when both visible positions are known. Otherwise the icons stay
     * unselected. Example: one bookmark in range gives a selected bookmark icon, and zero notes
     * gives the plain notes icon. Menu items that are missing are skipped.
     */
    public void updateMenu(Menu menu) {
        if (!readerFragment.usesReadingView()) {
            return;
        }

        boolean hasBookmarks = false;
        boolean hasNotes = false;
        PositionTextCursor startPosition = readerFragment.getFirstPosition();
        PositionTextCursor endPosition = readerFragment.getLastPosition();
        if (startPosition != null && endPosition != null)
            hasBookmarks = appAnnotationListener.countAnnotations(activity, ReaderAnnotation.Type.BOOKMARK, startPosition, endPosition) > 0;
        if (startPosition != null && endPosition != null)
            hasNotes = appAnnotationListener.countAnnotations(activity, ReaderAnnotation.Type.NOTE, startPosition, endPosition) > 0;


        MenuItem bookmarkMenu = menu.findItem(R.id.action_bookmark);
        if (bookmarkMenu != null)
            bookmarkMenu.setVisible(menuItemsVisible)
                    .setIcon(hasBookmarks ? R.drawable.ab_ic_bookmark_selected : R.drawable.ab_ic_bookmark);
        MenuItem noteMenuItem = menu.findItem(R.id.action_note);
        if (noteMenuItem != null)
            noteMenuItem.setVisible(menuItemsVisible)
                    .setIcon(hasNotes ? R.drawable.ab_ic_notes_selected : R.drawable.ab_ic_notes);

        MenuItem highlightItem = menu.findItem(R.id.action_highlight);
        // The highlight item also needs the plugin to report the first position as visible.
        if (highlightItem != null)
            highlightItem.setVisible(menuItemsVisible && plugin.isPositionVisible(readerFragment.getFirstPosition()));
    }

    /**
     * Calls detachController before nulling anything, so annotationsListener must still be set. A
     * second call to release would fail.
     */
    public void release() {
        annotationsListener.detachController();
        appAnnotationListener = null;
        annotationsListener = null;
        activity = null;
    }

    /**
     * A nonzero bookmark count in the visible range deletes the bookmarks in that range. A zero
     * count adds a bookmark at the current position, labelled with the date and progress. The menu is
     * refreshed in both cases, even when annotationsListener is null.
     */
    public void toggleBookmark() {
        if (!readerFragment.usesReadingView()) {
            return;
        }
        if (annotationsListener != null) {
            PositionTextCursor startPosition = readerFragment.getFirstPosition();
            PositionTextCursor endPosition = readerFragment.getLastPosition();

            // The whole visible range is cleared at once. With two bookmarks on screen, both are
            // deleted rather than one.
            if (appAnnotationListener.countAnnotations(activity, ReaderAnnotation.Type.BOOKMARK, startPosition, endPosition) > 0) {
                appAnnotationListener.deleteAnnotationsInRange(activity, ReaderAnnotation.Type.BOOKMARK, startPosition, endPosition);
            } else {
                ReaderAnnotation bookmark = new ReaderAnnotation();
                bookmark.type = ReaderAnnotation.Type.BOOKMARK;
                bookmark.label = appAnnotationListener.timestampLabel();
                bookmark.position = readerFragment.getCurrentPosition();
                bookmark.markCreated();
                appAnnotationListener.addAnnotation(activity, bookmark);
            }
        }
        invalidateMenu();
    }

    public void onHighlightCancel() {
        if (annotationsListener != null)
            annotationsListener.onHighlightCancel();
    }

    public void deleteHighlight() {
        if (annotationsListener != null)
            annotationsListener.onHighlightDelete();
    }

    public void highlightSelection() {
        if (annotationsListener != null)
            annotationsListener.onHighlightStart();
    }

    /**
     * Returns true for the five handled ids even when the action does nothing, such as outside the
     * reading view. Any other id returns false so other handlers can take it.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_highlight_save) {
            saveHighlight();
            return true;
        }
        if (itemId == R.id.action_highlight_delete) {
            deleteHighlight();
            return true;
        }
        if (itemId == R.id.action_bookmark) {
            toggleBookmark();
            return true;
        }
        if (itemId == R.id.action_note) {
            showNotesDialog();
            return true;
        }
        if (itemId == R.id.action_highlight) {
            highlightSelection();
            return true;
        }
        return false;
    }

}
