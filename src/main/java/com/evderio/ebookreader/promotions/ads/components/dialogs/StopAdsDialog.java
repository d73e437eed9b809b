/*
 * Shows a non-cancelable dialog of ad-removal options, each a sentence with one tappable link.
 * parseTemplate strips the [a]...[/a] markers from a string resource and records the link range,
 * toClickableSpannable attaches a click handler to that range, and bindContent fills two text
 * views during construction. A tapped link reports its AdsFreeRequest to the ActionListener and
 * then dismisses the dialog. setLogInVisible later rebuilds the main text from the kept
 * spannables, with or without the log-in line.
 */
package com.evderio.ebookreader.promotions.ads.components.dialogs;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.promotions.R;

import rx.functions.Action0;

public class StopAdsDialog extends MaterialDialog {

    private Spannable subscribeText;
    private Spannable disableText;
    private Spannable logInText;

    private TextView mainContentView;

    /**
     * Receives which link was tapped; it is called before the dialog dismisses itself.
     */
    public interface ActionListener {
        void onRequest(AdsFreeRequest adsFreeRequest);
    }

    public StopAdsDialog(Context context, ActionListener actionListener) {
        // Not cancelable, so only the positive button or a tapped link closes the dialog.
        super(new MaterialDialog.Builder(context)
                .title(R.string.ads_stop_ads_dialog_title)
                .customView(R.layout.stop_ads_content, true)
                .cancelable(false)
                .positiveText(R.string.ads_stop_ads_dialog_buton_positive)
                .positiveColor(ContextCompat.getColor(context, R.color.color_red))
                .onPositive((MaterialDialog dialog, DialogAction which) -> dialog.dismiss()));
        bindContent(context, getView(), actionListener);
    }

    /**
     * Each request method notifies the listener before dismissing, so the listener runs while the
     * dialog is still showing.
     */
    private void requestPurchaseSubscription(ActionListener listener) {
        listener.onRequest(AdsFreeRequest.PURCHASE_SUBSCRIPTION);
        dismiss();
    }

    private void requestPurchaseLifetime(ActionListener listener) {
        listener.onRequest(AdsFreeRequest.PURCHASE_LIFETIME_FREE);
        dismiss();
    }

    private void requestLogIn(ActionListener listener) {
        listener.onRequest(AdsFreeRequest.LOG_IN);
        dismiss();
    }

    private void requestBuyEbook(ActionListener listener) {
        listener.onRequest(AdsFreeRequest.BUY_EBOOK);
        dismiss();
    }

    /**
     * Template text with the markers removed, plus the start (inclusive) and end (exclusive) of
     * the link inside it.
     */
    private static class SpannableTemplate {
        final String text;
        final int start;
        final int end;

        public SpannableTemplate(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    // Strips the [a]...[/a] markers and remembers the range of the link text
    private static SpannableTemplate parseTemplate(String template) {
        // Both indices refer to the original string, so the template is expected to hold one [a]
        // before one [/a].
        int markerStart = template.indexOf("[a]");
        int markerEnd = template.indexOf("[/a]");
        String clearedTemplate = template.replace("[a]", "").replace("[/a]", "");

        // The end index shifts left by the 3 characters of the removed [a]. For "Tap [a]here[/a]
        // now" the markers sit at 4 and 11, which gives "Tap here now" with the link spanning 4 to
        // 8, "here".
        return new SpannableTemplate(clearedTemplate, markerStart, markerEnd - 3);
    }

    /**
     * Only the marked range is clickable, and a tap on it runs the callback.
     */
    private static Spannable toClickableSpannable(SpannableTemplate template, Action0 callback) {
        Spannable spannable = new SpannableString(template.text);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                callback.call();
            }
        }, template.start, template.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    private void bindContent(Context context, View contentView, ActionListener actionListener) {
        mainContentView = contentView.findViewById(R.id.main_content);
        // A LinkMovementMethod is needed for taps on a ClickableSpan to reach onClick in a
        // TextView.
        mainContentView.setMovementMethod(new LinkMovementMethod());
        TextView subContentView = contentView.findViewById(R.id.sub_content);
        subContentView.setMovementMethod(new LinkMovementMethod());


        SpannableTemplate subscribe = parseTemplate(context.getString(R.string.ads_stop_ads_dialog_main_content_subscribe));
        SpannableTemplate disable = parseTemplate(context.getString(R.string.ads_stop_ads_dialog_main_content_disable));
        SpannableTemplate logIn = parseTemplate(context.getString(R.string.ads_stop_ads_dialog_main_content_log_in));
        SpannableTemplate buyEbook = parseTemplate(context.getString(R.string.ads_stop_ads_dialog_buy_ebook));

        subscribeText = toClickableSpannable(subscribe, () -> requestPurchaseSubscription(actionListener));
        disableText = toClickableSpannable(disable, () -> requestPurchaseLifetime(actionListener));
        logInText = toClickableSpannable(logIn, () -> requestLogIn(actionListener));
        Spannable buyEbookText = toClickableSpannable(buyEbook, () -> requestBuyEbook(actionListener));


        mainContentView.setText(TextUtils.concat(subscribeText, "\n", disableText, "\n", logInText));
        subContentView.setText(buyEbookText);
    }

    /**
     * Relies on the fields set in bindContent. Hiding the log-in line also drops the newline
     * before it.
     */
    public void setLogInVisible(boolean visible) {
        if (visible) {
            mainContentView.setText(TextUtils.concat(subscribeText, "\n", disableText, "\n", logInText));
        } else {
            mainContentView.setText(TextUtils.concat(subscribeText, "\n", disableText));
        }
    }
}
