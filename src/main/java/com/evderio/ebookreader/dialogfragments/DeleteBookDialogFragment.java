/*
 * Confirmation dialog for removing one book, built on the shared alert layout. newInstance puts
 * the EBook in the arguments and the listener in a field. onCreateView sets a fixed title and a
 * warning chosen from the book's origin, shows both buttons wired to this fragment, and hides the
 * layout's checkbox. Only the positive button reports back, through onConfirmDeleteBookClick.
 */
package com.evderio.ebookreader.dialogfragments;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BundleKeys;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.Library;

public class DeleteBookDialogFragment extends DialogFragment implements View.OnClickListener {
    private BookOperationListener mListener;

    /**
     * The EBook travels as a Serializable argument and is read back in initText and onClick.
     */
    public static DeleteBookDialogFragment newInstance(EBook book, BookOperationListener listener) {
        DeleteBookDialogFragment bookfragmentDialog = new DeleteBookDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(BundleKeys.BOOK.name(), book);
        bookfragmentDialog.setArguments(bundle);

        bookfragmentDialog.setListener(listener);

        return bookfragmentDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable, so the back key acts like the negative button and makes no callback.
        setCancelable(true);
        // Set Dialog style
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.alert_dialog, container, false);

        initTitle(rootView);
        initText(rootView);
        // Both buttons are made visible here, overriding whatever visibility the layout gives
        // them.
        initButton(rootView, R.id.btn_negative);
        initButton(rootView, R.id.btn_positive);

        // Turn-off the checkbox
        final CheckBox checkBox = rootView.findViewById(R.id.aler_dialog_checkbox);
        checkBox.setVisibility(View.GONE);

        return rootView;
    }

    private void initButton(View rootView, int resourceId) {
        Button button = rootView.findViewById(resourceId);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(this);
    }

    public void setListener(BookOperationListener listener) {
        mListener = listener;
    }

    /**
     * The checks run in order. Preinstalled wins even if Library.isBookExternal would also hold.
     * Non-external books then get the remove-from-device text, and only external, non-preinstalled
     * books get the remove-from-bookshelf text.
     */
    private void initText(View rootView) {
        TextView textView = rootView.findViewById(R.id.textView);

        // Set remove operation target
        EBook book = (EBook) getArguments().getSerializable(BundleKeys.BOOK.name());

        String message;
        if (book.isPreinstalled()) {//pre-installed book
            message = getString(R.string.caution_bookshelf_adapter_remove_book_from_device_pre_installed);
        } else if (!Library.isBookExternal(book)) {
            message = getString(R.string.caution_bookshelf_adapter_remove_book_from_device);
        } else {
            message = getString(R.string.caution_bookshelf_adapter_remove_book_from_bookshelf);
        }
        textView.setText(message);
    }

    private void initTitle(View rootView) {
        TextView titleView = rootView.findViewById(R.id.textViewAlertTitle);
        titleView.setText(getString(R.string.caution_bookshelf_adapter_remove_book_title));
    }

    /**
     * The positive button reads the book from the arguments at click time, passes it on when a
     * listener is set, and then dismisses. The negative button only dismisses, and other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_positive:
                if (mListener != null) {
                    EBook ebook = (EBook) getArguments().getSerializable(BundleKeys.BOOK.name());
                    mListener.onConfirmDeleteBookClick(ebook);
                }
                dismiss();
                break;
            case R.id.btn_negative:
                dismiss();
                break;
        }
    }
}
