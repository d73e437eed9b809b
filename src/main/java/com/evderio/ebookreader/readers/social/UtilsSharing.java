/*
 * Builds a book's share message in two forms from string resources: an HTML body and plain text.
 * Both start with the "currently reading" phrase and the title. They add the book's URL and the
 * author only when these are non-empty, and end with phrases about the app.
 */
package com.evderio.ebookreader.readers.social;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.evderio.ebookreader.readers.AppReaderBook;
import com.evderio.ebookreader.readers.base.R;

public class UtilsSharing {

    public static String buildHtmlShareText(Context c, AppReaderBook appBook) {
        final Resources res = c.getResources();

        String text = "<body><p>" + res.getString(R.string.share_phrase_im_currently_reading) + " ";

        // With a URL, the quoted title becomes the link text, e.g. <a href="URL">"Title"</a>; the
        // check at 172 closes the tag under the same condition so the markup stays balanced.
        if(!TextUtils.isEmpty(appBook.ebooksComUrl)){
            text += "<a href=\"" + appBook.ebooksComUrl + "\">\"";
        }

        text += appBook.title;

        if(!TextUtils.isEmpty(appBook.ebooksComUrl)){
            text += "\"</a>";
        }

        if(!TextUtils.isEmpty(appBook.author)) {
            text += " "
                 + res.getString(R.string.share_phrase_by)
                 + " "
                 + appBook.author;
        }

        // Always appended, with a fixed link around the app phrase.
        text += " "
             + res.getString(R.string.share_phrase_with)
             + " <a href=\"http://reader.example/\">"
             + res.getString(R.string.share_phrase_ebookreader_mail)
             + ".</a></p></body>";

        return text;
    }

    public static String buildPlainShareText(Context c, AppReaderBook appBook) {
        final Resources res = c.getResources();

        // Title is always quoted here, unlike the HTML form where quotes sit inside the link.
        String text = res.getString(R.string.share_phrase_im_currently_reading) + " \"" + appBook.title + "\"";

        if(!TextUtils.isEmpty(appBook.ebooksComUrl)) {
            text += " (" + appBook.ebooksComUrl + ")";
        }

        // Single separator before either the author phrase or the closing app phrase; the author
        // branch adds its own trailing space.
        text += " ";

        if(!TextUtils.isEmpty(appBook.author)) {
            text += res.getString(R.string.share_phrase_by) + " " + appBook.author + " ";
        }

        // Two newlines put the final phrase in its own paragraph.
        text += res.getString(R.string.share_phrase_ebookreader) + "\n\n" + res.getString(R.string.share_phrase_ebooksdotcom);

        return text;
    }

}
