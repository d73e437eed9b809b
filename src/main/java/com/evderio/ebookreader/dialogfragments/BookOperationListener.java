/*
 * Callbacks a host implements to carry out the book actions chosen in the bookshelf dialogs; each
 * takes the EBook the action applies to.
 */
package com.evderio.ebookreader.dialogfragments;

import com.evderio.ebookreader.library.EBook;

public interface BookOperationListener {
    void onOpenBookClick(EBook book);

    void onDeleteBookClick(EBook book);

    void onReDownloadBookClick(EBook book);

    void onDownloadBookClick(EBook book);

    void onMarkBookClick(EBook book);

    void onConfirmDeleteBookClick(EBook book);

    void onShowContextMenuDialogClick(EBook book);

    void onChangeVisibleStateClick(EBook book);

    void onCollectionsBookClick(EBook book);
}
