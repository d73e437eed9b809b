/*
 * Cancelable context menu for one book on the shelf. newInstance puts the EBook in the arguments
 * and keeps the BookOperationListener in a field. onCreateView looks up the buttons and registers
 * the dialog as their click listener. It then sets the hide/show label, the title and author
 * caption, and which buttons are visible, based on the book's download state and the user's tier.
 * A click rereads the book from the arguments, forwards it to the matching listener method and
 * always dismisses.
 */
package com.evderio.ebookreader.dialogfragments;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.library.EBook;

public class BookShelfContextDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Held in a field rather than in the arguments; when it is null, clicks only dismiss the
     * dialog.
     */
    private BookOperationListener mOperationListener;

    private Button mOpenButton;
    private Button mDeleteButton;
    private Button mRedownloadButton;
    private Button mDownloadButton;
    private Button mCollectionsButton;
    private Button mHideButton;
    private Button mCloseButton;

    public static BookShelfContextDialog newInstance(EBook book, BookOperationListener operationListener) {
        BookShelfContextDialog bookfragmentDialog = new BookShelfContextDialog();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BundleKeys.BOOK.name(), book);
        bookfragmentDialog.setArguments(bundle);

        bookfragmentDialog.setListener(operationListener);

        return bookfragmentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable, so the back key closes the menu without any listener call.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeMyDialog_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_context_menu_start_activity, container, false);
        //get controls
        mOpenButton = rootView.findViewById(R.id.openContextMenuStart);
        mDeleteButton = rootView.findViewById(R.id.deleteContextMenuStart);
        mRedownloadButton = rootView.findViewById(R.id.redownloadContextMenuStart);
        mDownloadButton = rootView.findViewById(R.id.downloadContextMenuStart);
        mCollectionsButton = rootView.findViewById(R.id.collectionsContextMenuStart);
        mHideButton = rootView.findViewById(R.id.hideContextMenuStart);
        mCloseButton = rootView.findViewById(R.id.closeContextMenuStart);

        //get data
        EBook eBook = (EBook) getArguments().get(BundleKeys.BOOK.name());

        // initListeners must run after the lookups above because it dereferences every button
        // field. The init calls after it touch separate properties, so their order among
        // themselves does not matter.
        initListeners();
        initHideButton(rootView, eBook);
        initCaption(rootView, eBook);
        initUI(rootView, eBook);

        return rootView;
    }

    public void setListener(BookOperationListener operationListener){
        mOperationListener = operationListener;
    }

    private void initListeners() {
        mOpenButton.setOnClickListener(this);
        mDeleteButton.setOnClickListener(this);
        mRedownloadButton.setOnClickListener(this);
        mDownloadButton.setOnClickListener(this);
        mCollectionsButton.setOnClickListener(this);
        mHideButton.setOnClickListener(this);
        mCloseButton.setOnClickListener(this);
    }

    /**
     * Labels the toggle by the book's current state: a visible book offers hide, a hidden one
     * offers show. The click itself only reports onChangeVisibleStateClick.
     */
    private void initHideButton(View rootView, EBook eBook) {
        if (eBook.isVisible()) {
            mHideButton.setText(R.string.dialog_contextmenu_hide);
        } else {
            mHideButton.setText(R.string.dialog_contextmenu_show);
        }
    }

    /**
     * The title is always shown. The author line is removed with GONE when TextUtils.isEmpty
     * reports the author as null or empty.
     */
    private void initCaption(View rootView, EBook eBook) {
        TextView textView = rootView.findViewById(R.id.contextMenuCaption);
        textView.setText(eBook.getTitle());

        TextView textAuthor = rootView.findViewById(R.id.contextMenuAuthor);
        if (!TextUtils.isEmpty(eBook.getAuthor())) {
            textAuthor.setVisibility(View.VISIBLE);
            textAuthor.setText(eBook.getAuthor());
        } else {
            textAuthor.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the buttons from two inputs. For a downloaded book, open and delete are shown,
     * download and hide are removed, and redownload appears only if the book is neither
     * preinstalled nor imported. For a book that is not downloaded, only download and hide appear
     * among these buttons. Collections depends only on whether the user is free. Example: a
     * downloaded imported book shows open and delete but no redownload.
     */
    private void initUI(View rootView, EBook eBook) {
        if (eBook.isDownloaded()) {//Book is downloaded
            mDeleteButton.setVisibility(View.VISIBLE);
            mOpenButton.setVisibility(View.VISIBLE);
            if (eBook.isPreinstalled() || eBook.isImported()) {
                mRedownloadButton.setVisibility(View.GONE);
            } else {
                mRedownloadButton.setVisibility(View.VISIBLE);
            }

            mHideButton.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.GONE);
        } else {//Book is't downloaded
            mDeleteButton.setVisibility(View.GONE);
            mOpenButton.setVisibility(View.GONE);
            mRedownloadButton.setVisibility(View.GONE);
            mDownloadButton.setVisibility(View.VISIBLE);
            mHideButton.setVisibility(View.VISIBLE);
        }

        if (UsersContract.isUserFree()) {//User is free
            mCollectionsButton.setVisibility(View.GONE);
        } else {
            mCollectionsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each button id maps to one listener call. The close button has no case, so it goes straight
     * to the dismiss below, as does any click when no listener is set.
     */
    @Override
    public void onClick(View v) {
        EBook eBook = (EBook) getArguments().get(BundleKeys.BOOK.name());

        if (mOperationListener != null) {
            switch (v.getId()) {
                case R.id.openContextMenuStart:
                    mOperationListener.onOpenBookClick(eBook);
                    break;
                case R.id.redownloadContextMenuStart:
                    mOperationListener.onReDownloadBookClick(eBook);
                    break;
                case R.id.deleteContextMenuStart:
                    mOperationListener.onDeleteBookClick(eBook);
                    break;
                case R.id.downloadContextMenuStart:
                    mOperationListener.onDownloadBookClick(eBook);
                    break;
                case R.id.collectionsContextMenuStart:
                    mOperationListener.onCollectionsBookClick(eBook);
                    break;
                case R.id.hideContextMenuStart:
                    mOperationListener.onChangeVisibleStateClick(eBook);
                    break;
            }
        }

        dismiss();
    }
}
