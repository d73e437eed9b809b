/*
 * Shows a rating prompt and records in EbookReaderPrefs.RateTheApp whether and when it may appear
 * again. Callers use showIfDue or createIfDue, which show nothing until a first-use date has been
 * stored and five days have passed since it. Each of the four buttons in onCreateView updates the
 * preferences and dismisses the dialog. The rate and "do not" buttons stop all later prompts,
 * while "remind" restarts the five-day wait.
 */
package com.evderio.ebookreader.ui.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.ui.MainActivity;
import com.evderio.ebookreader.utils.ActivityUtils;
import com.evderio.ebookreader.utils.CheckDevice;

public class RateTheAppFragmentDialog extends AppCompatDialogFragment {

    /**
     * Turns off later prompts before trying to open the store, so they stay off even if no app can
     * open the link.
     */
    private void onOkClick(View view) {
        EbookReaderPrefs.RateTheApp.setTryToShow(false);
        final String appPackageName = requireActivity().getPackageName();
        final Uri marketUri;
        if (CheckDevice.isBlackBerry()) {
            marketUri = Uri.parse("http://appworld.blackberry.com/webstore/content/APP_WORLD_CONTENT_ID");
        } else {
            marketUri = Uri.parse("market://details?id=" + appPackageName);
        }
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(marketUri);
        // ActivityUtils catches and logs a failed start and returns false, so the dialog is
        // dismissed whether or not a store app opened.
        ActivityUtils.startActivity(requireActivity(), goToMarket);
        dismiss();
    }

    /**
     * Dismisses first and then hands the help desk address to MainActivity.openStoreUrl, and only
     * after that disables later prompts.
     */
    private void onHelpDeskClick(View view) {
        dismiss();
        MainActivity.openStoreUrl(requireActivity(),
                "https://helpdesk.example/account/ticket.asp");
        EbookReaderPrefs.RateTheApp.setTryToShow(false);
    }

    /**
     * Stores the current time as the last-used date, so createIfDue returns null for the next five
     * days.
     */
    private void onRemindClick(View view) {
        EbookReaderPrefs.RateTheApp.setLastUsedDate(System.currentTimeMillis());
        dismiss();
    }

    /**
     * Disables every later prompt without opening anything; "remind" is the only button that
     * leaves prompts enabled.
     */
    private void onDoNotClick(View view) {
        EbookReaderPrefs.RateTheApp.setTryToShow(false);
        dismiss();
    }

    /**
     * Returns null unless a prompt is due, so callers must check for null before showing the
     * result.
     */
    public static RateTheAppFragmentDialog createIfDue() {
        if (!EbookReaderPrefs.RateTheApp.shouldTryToShow())
            return null;

        final long lastUsedDate = EbookReaderPrefs.RateTheApp.getLastUsedDate();
        // With the first-use date stored at T, a check at T plus four days gives 345,600,000 ms,
        // which is below the 432,000,000 ms limit, so nothing is shown; at T plus six days
        // (518,400,000 ms) the dialog is created. Math.abs also treats a clock set backwards as
        // elapsed time.
        final long currentDate = System.currentTimeMillis();
        // A zero date means no date was ever stored: the first call only records the current time,
        // so the prompt never shows on that call.
        if (lastUsedDate == 0L) {
            EbookReaderPrefs.RateTheApp.setLastUsedDate(currentDate);
            return null;
        }

        // Show again only after five days
        if (Math.abs(lastUsedDate - currentDate) < 5L * 24L * 60L * 60L * 1000L)
            return null;

        final RateTheAppFragmentDialog dialog = new RateTheAppFragmentDialog();
        // The dialog cannot be cancelled with back or an outside touch, so it closes only through
        // one of its four buttons.
        dialog.setCancelable(false);
        dialog.setStyle(STYLE_NO_TITLE, 0);
        return dialog;
    }

    public static RateTheAppFragmentDialog showIfDue(FragmentManager manager) {
        final FragmentTransaction ft = manager.beginTransaction();
        // Any earlier prompt under the same tag is removed in the same transaction that adds the
        // new one, so two copies are never stacked.
        final Fragment prev = manager.findFragmentByTag("ShareTheLove");

        if (prev != null)
            ft.remove(prev);

        final RateTheAppFragmentDialog dialog = createIfDue();
        // Returning here leaves the transaction uncommitted, so the earlier dialog is not removed
        // when no new one is due.
        if (dialog == null)
            return null;

        // show() adds the dialog under the tag and commits the transaction, which also applies the
        // removal queued above.
        dialog.show(ft, "ShareTheLove");
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_rate_the_app, container, false);

        // All four buttons come from dialog_rate_the_app, and each is wired to one of the handlers
        // above.
        view.findViewById(R.id.share_the_love_dialog_ok_button).setOnClickListener(this::onOkClick);
        view.findViewById(R.id.share_the_love_dialog_help_desk_button).setOnClickListener(this::onHelpDeskClick);
        view.findViewById(R.id.share_the_love_dialog_remind_button).setOnClickListener(this::onRemindClick);
        view.findViewById(R.id.share_the_love_dialog_do_not_button).setOnClickListener(this::onDoNotClick);

        return view;
    }


}
