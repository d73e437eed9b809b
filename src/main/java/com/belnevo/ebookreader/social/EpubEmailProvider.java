/*
 * Shares a book by e-mail: it builds an HTML message and opens a chooser for a text/html send
 * intent with a fixed subject line.
 */
package com.belnevo.ebookreader.social;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.library.EBook;

public class EpubEmailProvider implements EpubSocialProvider {

    private Context mContext;

    private static final String MSG_SUBJECT = "Here's what I'm reading...";

    public EpubEmailProvider(Context context) {
        mContext = context;
    }

    @Override
    public void shareMessage(EBook book) {
        try {
            // Html.fromHtml turns the markup into styled text so that receiving apps get links
            // rather than raw tags.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, MSG_SUBJECT);
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getMessageComposition(book)));

            // The chooser lets the user pick the app; if no activity can take the intent, the
            // exception is caught and nothing else happens.
            mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.send_mail)));
        } catch (ActivityNotFoundException ex) {
            // no app can handle the share intent; nothing to do
        }
    }

    /**
     * Links the title to the shop page only for books that were not imported, and adds the
     * by-author clause only when the author is not the empty string.
     */
    private String getMessageComposition(EBook book) {
        StringBuilder dst = new StringBuilder();
        {
            dst.append("<body>");

            dst.append("<p>");
            dst.append(mContext.getResources().getString(R.string.share_phrase_im_currently_reading));
            dst.append(" ");

            if (!book.isImported()) {
                dst.append("<a href='").append("http://bookshop.example/ebr/?b=").append(book.getID()).append("'>\"");
            }
            dst.append(book.getTitle());
            if (!book.isImported()) {
                dst.append("\"</a>");
            }

            if (!"".equals(book.getAuthor())) {
                dst.append(" ").append(mContext.getResources().getString(R.string.share_phrase_by)).append(" ").append(book.getAuthor());
            }
            dst.append(" ").append(mContext.getResources().getString(R.string.share_phrase_with)).append(" ");
            dst.append("<a href='").append("http://reader.bookshop.example").append("'>").append(mContext.getResources().getString(R.string.share_phrase_ebookreader_mail)).append(".</a>");
            dst.append("</p>");
            dst.append("</br>");
            dst.append("<p>");
            dst.append("<a href='").append("http://www.bookshop.example/").append("'>bookshop.example</a>");
            dst.append(" - ").append(mContext.getResources().getString(R.string.share_phrase_ebooksdotcom_mail_devices));
            dst.append("</p>");

            dst.append("</body>");
        }

        return dst.toString();
    }

    /**
     * Returns true on every SDK level, so this channel is never hidden on version grounds.
     */
    @Override
    public boolean isFeaturedBySDK() {
        return true;
    }
}
