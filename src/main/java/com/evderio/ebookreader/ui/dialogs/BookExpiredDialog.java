/*
 * Builds a confirmation dialog whose red-tinted positive button reports a purchase request to the
 * caller's listener. No callback is attached to the negative button.
 */
package com.evderio.ebookreader.ui.dialogs;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.R;

public class BookExpiredDialog extends MaterialDialog
{
    /**
     * Implemented by the caller to react to the purchase button.
     */
    public static interface PurchaseListener
    {
        void onPurchase();
    }

    public BookExpiredDialog(Context context, PurchaseListener listener)
    {
        super(new MaterialDialog.Builder(context)
                      .title(R.string.dialog_book_expired_title)
                      .content(R.string.dialog_book_expired_content)
                      .positiveText(R.string.dialog_book_expired_purchase)
                      .positiveColor( ContextCompat.getColor(context, R.color.color_red))
                      .negativeText(R.string.dialog_book_expired_cancel)
                      .onPositive((dialog, which) -> onPurchaseAction(listener, dialog, which)));

    }

    /**
     * The dialog and button arguments are ignored, and only the listener is notified on each
     * positive click.
     */
    private static void onPurchaseAction(PurchaseListener listener, MaterialDialog dialog, DialogAction which)
    {
        listener.onPurchase();
    }
}
