/*
 * Asks the user to pick EPUB or PDF in a cancelable dialog with two buttons from a custom layout,
 * bound once in the constructor. configure() must be called before the buttons do anything: it
 * sets which buttons are enabled and attaches the listener. Either choice reports its Book.Type
 * and then dismisses the dialog.
 */
package com.evderio.ebookreader.bookshelf.sections;

import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.models.Book;

public class TypeDialog extends MaterialDialog {
    private View epubButton;
    private View pdfButton;

    public interface Listener {
        void onTypeSelected(Book.Type type);
    }

    public TypeDialog(Context context) {
        super(new MaterialDialog.Builder(context)
                .title(R.string.type_dialog_title)
                .customView(R.layout.type_dialog, true)
                .cancelable(true)
        );

        bindViews(getView());
    }

    private void bindViews(View view) {
        epubButton = view.findViewById(R.id.download_epub);
        pdfButton = view.findViewById(R.id.download_pdf);
    }

    private void onEpubSelected(Listener listener, View v) {
        listener.onTypeSelected(Book.Type.EPUB3);
        dismiss();
    }

    private void onPdfSelected(Listener listener, View v) {
        listener.onTypeSelected(Book.Type.PDF);
        dismiss();
    }

    /**
     * Calling this again replaces both click listeners with ones that report to the new listener.
     */
    public void configure(final Listener listener, boolean epub, boolean pdf) {
        epubButton.setOnClickListener(v -> onEpubSelected(listener, v));
        pdfButton.setOnClickListener(v -> onPdfSelected(listener, v));

        epubButton.setEnabled(epub);
        pdfButton.setEnabled(pdf);
    }

}
