/*
 * Decides whether a rate-the-app prompt is due, and if so shows it as an untitled dialog that
 * cannot be cancelled. Its four buttons record the user's choice in preferences. The check uses
 * two stored values: a try-to-show flag and a last-shown timestamp. The prompt appears only when
 * the flag is set and at least five days have passed since the timestamp. Rating, help desk and
 * no-thanks clear the flag for good, while remind-me-later only restarts the five-day wait.
 */
package com.evderio.ebookreader.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatDialogFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.utils.CheckDevice;

public class RateTheAppFragmentDialog extends AppCompatDialogFragment {

    public static RateTheAppFragmentDialog newInstance() {
        RateTheAppFragmentDialog result = null;

        final boolean tryToShow = EbookReaderPrefs.RateTheApp.getTryToShow();
        if (tryToShow) {
            final long lastShown = EbookReaderPrefs.RateTheApp.getLastShown();
            final long now = System.currentTimeMillis();
            // Zero means no timestamp yet, so this call only stores one and returns null, and the
            // prompt can appear no earlier than five days after this first check.
            if (lastShown == 0) {
                // First run: start counting from now
                EbookReaderPrefs.RateTheApp.setLastShown(now);

            } else {
                // Math.abs counts the gap in either direction, so a clock moved back by six days
                // still passes the check; five days is 432,000,000 ms.
                final long timeSince = Math.abs(lastShown - now);
                // Show again once five days have passed
                if (timeSince >= DateUtils.DAY_IN_MILLIS * 5) {
                    result = new RateTheAppFragmentDialog();
                    // With cancelling turned off, the user must press one of the four buttons to
                    // close the dialog.
                    result.setCancelable(false);
                    result.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
                }
            }
        }

        return result;
    }

    public static RateTheAppFragmentDialog show(FragmentManager fragmentManager) {

        // Show the dialog
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Drops any dialog still attached under the same tag before adding a new one.
        Fragment prev = fragmentManager.findFragmentByTag("ShareTheLove");
        if (prev != null) {
            ft.remove(prev);
        }

        // This is null when the prompt is not due; then nothing is shown and the caller gets null.
        RateTheAppFragmentDialog result = newInstance();

        if (result != null) {
            result.show(ft, "ShareTheLove");
        }

        // Return result
        return result;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {

        // Load ui
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View root = factory.inflate(R.layout.dialog_rate_the_app, container, false);

        // OK CLOSES, RATES APP
        root.findViewById(R.id.share_the_love_dialog_ok_button).setOnClickListener(view -> {
            // Leave rating
            EbookReaderPrefs.RateTheApp.setTryToShow(false);
            String packageName = getActivity().getPackageName();

            Uri marketUri;
            // Uses a fixed web store page when CheckDevice reports that device type, and otherwise
            // a market: link built from this app's package name.
            if (CheckDevice.isBlackberryDevice())
                marketUri = Uri.parse("http://appworld.blackberry.com/webstore/content/55232887");
            else
                marketUri = Uri.parse("market://details?id=" + packageName);

            Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            marketIntent.setData(marketUri);
            // If no app can open the link, the click has still cleared the flag and still closes
            // the dialog.
            try {
                getActivity().startActivity(marketIntent);
            } catch (ActivityNotFoundException e) {
                // No app can open the store link; just close the dialog.
            }

            // Close the dialog
            RateTheAppFragmentDialog.this.dismiss();
        });

        // HELP DESK, KEEPS APP
        root.findViewById(R.id.share_the_love_dialog_help_desk_button).setOnClickListener(view -> {
            RateTheAppFragmentDialog.this.dismiss();
            MainActivity.startStore(getActivity(), "https://helpdesk.example/account/ticket-iphone.asp");
            EbookReaderPrefs.RateTheApp.setTryToShow(false);
        });

        // REMIND ME LATER, KEEPS APP
        root.findViewById(R.id.share_the_love_dialog_remind_button).setOnClickListener(view -> {
            // Restarts the five-day wait from now and leaves the flag set.
            EbookReaderPrefs.RateTheApp.setLastShown(System.currentTimeMillis());
            RateTheAppFragmentDialog.this.dismiss();
        });

        // NO THANKS, KEEPS APP
        root.findViewById(R.id.share_the_love_dialog_do_not_button).setOnClickListener(view -> {
            EbookReaderPrefs.RateTheApp.setTryToShow(false);
            RateTheAppFragmentDialog.this.dismiss();
        });

        // Return ui
        return root;
    }
}
