/*
 * Row that shows the adapter's error as a single clickable line of text. bind chooses the text and
 * click handler by error type: an authentication error from the online store gives a three-part
 * relogin message with a blue middle part, and clicking it passes the error's reason to the
 * relogin action. An IOException gives the network-connection message, and any other value,
 * including null, gives the empty-list message.
 */
package com.evderio.ebookreader.getbooks;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.clouds.ebookscom.EbooksComAuthException;

import java.io.IOException;

import rx.functions.Action1;

@SuppressWarnings({"WeakerAccess", "UnusedDeclaration", "unused"})
public class GetBooksErrorViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    private final Action1<String> reloginAction;

    public GetBooksErrorViewHolder(View view, Action1<String> reloginAction) {
        super(view);

        this.reloginAction = reloginAction;
        titleView = view.findViewById(R.id.title);
    }

    public static GetBooksErrorViewHolder create(ViewGroup parent, Action1<String> action) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        final View view = inflater.inflate(R.layout.item_getbooks_error, parent, false);
        return new GetBooksErrorViewHolder(view, action);
    }

    private void onReloginClick(EbooksComAuthException error, View v) {
        // Hands the exception's reason string to the action supplied when the holder was created.
        reloginAction.call(error.getReason());
    }

    private static void onNetworkErrorClick(View v) {
    }

    private static void onEmptyClick(View v) {
    }


    public void bind(Throwable error) {
        if (error instanceof EbooksComAuthException) {
            EbooksComAuthException err = (EbooksComAuthException) error;
            final Context context = titleView.getContext();
            final String firstPart = context.getString(R.string.getbooks_error_relogin_1);
            final String highlightPart = context.getString(R.string.getbooks_error_relogin_2);
            final String finalPart = context.getString(R.string.getbooks_error_relogin_3);

            // highlightStart is the start offset of the middle part. For example, a
            // first part of 7 characters and a middle part of 7 give a colored span from 7 to 14.
            final int highlightStart = firstPart.length();
            final int highlightEnd = highlightStart + highlightPart.length();

            final SpannableStringBuilder text = new SpannableStringBuilder(firstPart);
            text.append(highlightPart);
            text.append(finalPart);
            // INCLUSIVE_INCLUSIVE means text inserted later at either edge of the span would also
            // be colored.
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_blue)),
                    highlightStart, highlightEnd,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
            titleView.setText(text);
            // Replaces the listener set by any earlier bind, because the holder is reused across
            // rows.
            titleView.setOnClickListener(v -> onReloginClick(err, v));
        } else if (error instanceof IOException) {
            titleView.setText(R.string.getbooks_error_network_connection);
            titleView.setOnClickListener(GetBooksErrorViewHolder::onNetworkErrorClick);
        } else {
            // A null error also reaches this branch, since instanceof is false for null.
            titleView.setText(R.string.getbooks_error_empty);
            titleView.setOnClickListener(GetBooksErrorViewHolder::onEmptyClick);
        }
    }
}
