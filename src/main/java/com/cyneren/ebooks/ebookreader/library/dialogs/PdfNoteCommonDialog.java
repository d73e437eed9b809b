/*
 * Supplies the PDF-specific parts of a note dialog. It creates, lists, saves and deletes notes for
 * the page the book was last left open on, and stores them through the Library singleton. A book
 * must be set before save, getNoteList or createNote runs, either through the two-argument
 * constructor or through setBook, because each of them reads the book's last open page. Every
 * close, including the one after a save, first notifies the optional close listener.
 */
package com.cyneren.ebooks.ebookreader.library.dialogs;

import android.content.Context;

import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.PdfBook;
import com.cyneren.ebooks.ebookreader.library.IAnnotation;
import com.jalvator.ebooks.ebookreader.model.PdfNote;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PdfNoteCommonDialog extends AbstractNoteCommonDialog {


    private PdfBook mBook;
    private IOnCloseDialogListener mOnCloseDialogListener;


    public PdfNoteCommonDialog(Context context) {
        super(context);
    }

    public PdfNoteCommonDialog(Context context, PdfBook book) {
        super(context);
        mBook = book;
    }

    public void setBook(PdfBook book){
        mBook = book;
    }

    public void setOnCloseDialogListener(IOnCloseDialogListener onCloseDialogListener){
        mOnCloseDialogListener = onCloseDialogListener;
    }

    @Override
    protected void save() {
        String tmp = mWriteEditText.getText().toString();
        // Empty text stores nothing, but the dialog still closes below.
        if (!tmp.equals("")) {
            mCurrentNote.setText(tmp);
            // An id of -1 marks a note made by createNote that has not been stored yet, so it is
            // added for the current page. Any other id updates the stored record.
            if (mCurrentNote.getId() == -1) {
                Library.getInstance(getContext()).addNote((PdfNote) mCurrentNote, mBook.getLastOpenPage());
            } else {
                Library.getInstance(getContext()).update((PdfNote) mCurrentNote);
            }
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        if(mOnCloseDialogListener != null)
        mOnCloseDialogListener.onClose();
        super.dismiss();
    }

    @Override
    protected void delete() {
        if (mCurrentNote != null) {
            Library.getInstance(getContext()).deleteRecord(mCurrentNote);
        }
    }

    @Override
    protected List<IAnnotation> getNoteList() {
        return new ArrayList<IAnnotation>(Library.getInstance(getContext()).getNotesByBookAndPageNumber(mBook, mBook.getLastOpenPage()));
    }

    @Override
    protected IAnnotation createNote() {
        return new PdfNote(-1L, Long.valueOf(mBook.getID()), mBook.getLastOpenPage(), "", new Date(System.currentTimeMillis()));
    }

    public interface IOnCloseDialogListener {
        public void onClose();
    }


}
