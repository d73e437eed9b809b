/*
 * Non-cancelable yes/no dialog whose title and message come from its arguments. The show overloads
 * turn resource ids into strings and all end in the String overload, which builds the fragment
 * through newInstance and shows it with no tag. Each button calls its ConfirmDialogListener
 * method, if one is set, and then dismisses.
 */
package com.evderio.ebookreader.dialogfragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.evderio.ebookreader.R;

public class ConfirmDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "TITLE";
    private static final String ARG_MESSAGE = "MESSAGE";

    /**
     * The setter is private, so the callback can only be attached through newInstance; it is not
     * stored in the arguments.
     */
    private ConfirmDialogListener mListener;

    public interface ConfirmDialogListener {
        void onPositiveButtonClick();
        void onNegativeButtonClick();
    }

    private void setListener(ConfirmDialogListener listener) {
        mListener = listener;
    }

    public static ConfirmDialogFragment newInstance(String title, String message, ConfirmDialogListener callback) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);

        fragment.setArguments(args);
        fragment.setListener(callback);

        return fragment;
    }

    /**
     * Both strings come from ctx's resources, so an unknown id fails in the Resources lookup
     * before any dialog is created.
     */
    public static ConfirmDialogFragment show(Context ctx, FragmentManager fragmentManager, int titleResId, int messageStringResId, ConfirmDialogListener callback) {
        Resources r = ctx.getResources();
        return ConfirmDialogFragment.show(fragmentManager, r.getString(titleResId), r.getString(messageStringResId), callback);
    }

    /**
     * Only the title is a resource id; the message text is used as given.
     */
    public static ConfirmDialogFragment show(Context ctx, FragmentManager fragmentManager, int titleResId, String message, ConfirmDialogListener callback) {
        Resources r = ctx.getResources();
        return ConfirmDialogFragment.show(fragmentManager, r.getString(titleResId), message, callback);
    }

    public static ConfirmDialogFragment show(FragmentManager fragmentManager, String title, String message, ConfirmDialogListener callback) {
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(title, message, callback);
        // With a null tag the fragment cannot be looked up by tag later, so callers refer to it
        // through the returned instance.
        dialog.show(fragmentManager, null);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Not cancelable: the back key cannot close it, so the user must answer with one of the
        // two buttons.
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.ThemeMyDialog_NoTitleBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_confirm, container, false);

        TextView title = rootView.findViewById(R.id.title);
        title.setText(getArguments().getString(ARG_TITLE));

        TextView message = rootView.findViewById(R.id.message);
        message.setText(getArguments().getString(ARG_MESSAGE));

        Button positive = rootView.findViewById(R.id.buttonPositive);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is optional; the dialog dismisses either way.
                if (mListener != null) {
                    mListener.onPositiveButtonClick();
                }
                dismiss();
            }
        });

        Button negative = rootView.findViewById(R.id.buttonNegative);
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNegativeButtonClick();
                }
                dismiss();
            }
        });

        return rootView;
    }
}
