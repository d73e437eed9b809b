/*
 * Cancelable dialog that offers up to three return-to positions for a book, plus a
 * return-to-bookshelf action. newInstance stores the book id and a jump flag in the arguments and
 * keeps the callback in a field; onCreate reads the arguments back. onCreateView asks the Library
 * for that book's back actions for the current user, fills one row per action and hides the unused
 * rows. Row clicks and the bookshelf click go to the BackDialogListener, which receives either the
 * chosen TextCursor or the bookshelf request.
 */
package com.evderio.ebookreader.dialogfragments;

import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.contentprovider.UsersContract;
import com.evderio.ebookreader.library.Library;
import com.evderio.ebookreader.library.SQLiteLibrary;
import com.evderio.ebookreader.library.TextCursor;

import java.util.List;

public class BackDialogFragment extends DialogFragment {
    /**
     * Receives row and bookshelf clicks. It is set through setListener rather than the arguments
     * bundle, so every click handler checks it for null.
     */
    private BackDialogListener mListener;
    private long mBookId;

    public static final String KEY_BOOK_ID = "book_id";
    private boolean mEnableJumps;
    public static final String KEY_ENABLE_JUMPS = "enable_jumps";

    /**
     * bookId and enableJumps go into the arguments and are read back in onCreate; the callback is
     * attached straight to the instance.
     */
    public static BackDialogFragment newInstance(long bookId, BackDialogListener callback, boolean enableJumps) {
        BackDialogFragment fragment = new BackDialogFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_BOOK_ID, bookId);
        args.putBoolean(KEY_ENABLE_JUMPS, enableJumps);
        fragment.setArguments(args);

        fragment.setListener(callback);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cancelable, so the back key can close the dialog without any listener call.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
        mBookId = getArguments().getLong(KEY_BOOK_ID);
        mEnableJumps = getArguments().getBoolean(KEY_ENABLE_JUMPS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_back, container, false);

        List<SQLiteLibrary.BackAction> actions = Library.getInstance(getActivity()).getBackActions(
                mBookId, UsersContract.getCurrentUserLogin());

        // Each case fills the first n rows from the list in order and hides the remaining rows and
        // their separators. For example, two actions fill rows 1 and 2 and hide row 3 and its
        // separator.
        switch (actions.size()) {
            case 0:
                rootView.findViewById(R.id.back_action_1).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_2).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_3).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_1_separator).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_2_separator).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_3_separator).setVisibility(View.GONE);
                break;

            case 1:
                updateAction(actions.get(0), rootView, R.id.back_action_1, R.id.back_action_1_title, R.id.back_action_1_summary);
                rootView.findViewById(R.id.back_action_2).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_3).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_2_separator).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_3_separator).setVisibility(View.GONE);
                break;

            case 2:
                updateAction(actions.get(0), rootView, R.id.back_action_1, R.id.back_action_1_title, R.id.back_action_1_summary);
                updateAction(actions.get(1), rootView, R.id.back_action_2, R.id.back_action_2_title, R.id.back_action_2_summary);
                rootView.findViewById(R.id.back_action_3).setVisibility(View.GONE);
                rootView.findViewById(R.id.back_action_3_separator).setVisibility(View.GONE);
                break;

            case 3:
                updateAction(actions.get(0), rootView, R.id.back_action_1, R.id.back_action_1_title, R.id.back_action_1_summary);
                updateAction(actions.get(1), rootView, R.id.back_action_2, R.id.back_action_2_title, R.id.back_action_2_summary);
                updateAction(actions.get(2), rootView, R.id.back_action_3, R.id.back_action_3_title, R.id.back_action_3_summary);
                break;

        }

        // This runs after the switch, so when jumps are disabled the filled rows stay visible but
        // cannot be clicked; hidden rows are disabled as well.
        rootView.findViewById(R.id.back_action_1).setEnabled(mEnableJumps);
        rootView.findViewById(R.id.back_action_2).setEnabled(mEnableJumps);
        rootView.findViewById(R.id.back_action_3).setEnabled(mEnableJumps);

        rootView.findViewById(R.id.back_action_bookshelf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal follows the callback, so both happen only when a listener is set.
                if (mListener != null) {
                    mListener.onReturnToBookshelf();
                    dismiss();
                }
            }
        });

        return rootView;
    }

    public void setListener(BackDialogListener listener) {
        mListener = listener;
    }

    /**
     * Binds one row: a fixed title, the action's summary as the second line, and a click handler
     * that sends the action's stored position to the listener and then closes the dialog.
     */
    private void updateAction(final SQLiteLibrary.BackAction action, View rootView, int idContainer, int idTitle, int idSummary) {
        TextView title = rootView.findViewById(idTitle);
        TextView summary = rootView.findViewById(idSummary);

        title.setText("Return to...");
        summary.setText(action.summary);

        rootView.findViewById(idContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onGoToPosition(action.position);
                    dismiss();
                }
            }
        });
    }

    /**
     * Implemented by the host to handle the two outcomes: leaving for the bookshelf, or jumping to
     * a TextCursor taken from one of the back actions.
     */
    public interface BackDialogListener {
        public void onReturnToBookshelf();

        public void onGoToPosition(TextCursor position);
    }
}
