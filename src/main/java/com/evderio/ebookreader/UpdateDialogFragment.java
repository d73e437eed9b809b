/*
 * Full-screen, non-cancelable dialog offering to open an update URL, shown at most once per 24
 * hours. show reads the last-shown time from the "Already Run" preferences; on the very first call
 * it stores the current time but still compares against the 0 it read, so the dialog appears. It
 * replaces any earlier fragment with the same tag. The close button stores the current time,
 * restarting the period; the update button opens the URL without touching that time.
 */
package com.evderio.ebookreader;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class UpdateDialogFragment extends DialogFragment {
    public static final String DIALOG_TAG = "Update";
    /**
     * 86,400,000 ms, which still fits in an int.
     */
    private static final int PERIOD_MS = 24 * 60 * 60 * 1000; // ms

    private static final String KEY_LAST_SHOWN = "UPDATE_NOTICE_LAST_SHOWN";
    private static final String ARG_URL = "url";

    private String mUrl;

    /**
     * Shows fragment if it's time to show it
     */
    public static UpdateDialogFragment show(FragmentManager fm, Context c, final String url) {
        SharedPreferences settings = c.getSharedPreferences("Already Run",0);
        long lastUsedDateInMillis = settings.getLong(KEY_LAST_SHOWN, 0);
        long currentDateInMillis = System.currentTimeMillis();
        // The stored time is seeded only when absent; the local value stays 0, so the period check
        // below passes on this first call.
        if (0 == lastUsedDateInMillis) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(KEY_LAST_SHOWN, currentDateInMillis);
            editor.commit();
        }

        // show at most once per period
        if (Math.abs(lastUsedDateInMillis - currentDateInMillis) < PERIOD_MS) {
            return null;
        }

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(DIALOG_TAG);
        if (null != prev) {
            ft.remove(prev);
        }

        UpdateDialogFragment dlg = newInstance(c, url);
        if (null != dlg) {
            dlg.show(ft, DIALOG_TAG);
            return dlg;
        }
        return null;
    }

    public static UpdateDialogFragment newInstance(Context c, final String url) {
        UpdateDialogFragment dlg = new UpdateDialogFragment();
        dlg.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeMyDialog_NoTitleBar_Fullscreen);
        dlg.setCancelable(false);
        dlg.mUrl = url;
        // The URL is kept in the arguments so a recreated fragment can read it back in
        // onCreateView, where mUrl is reassigned.
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        dlg.setArguments(args);
        return dlg;

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_update, container, false);
        mUrl = getArguments().getString(ARG_URL);
        {
            root.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing restarts the 24-hour period from now.
                    resetDialog(getActivity());
                    dismiss();
                }
            });
        }
        {
            root.findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Updating writes no new time, so the next show call after an update click can
                    // display the dialog again.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mUrl));
                    startActivity(intent);
                    dismiss();
                }
            });
        }
        return root;
    }

    private static void resetDialog(Context context) {
        SharedPreferences settings = context.getSharedPreferences("Already Run", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(KEY_LAST_SHOWN, System.currentTimeMillis());
        editor.commit();
    }

}
