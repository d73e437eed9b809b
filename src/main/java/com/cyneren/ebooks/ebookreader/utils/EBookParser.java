package com.cyneren.ebooks.ebookreader.utils;

import android.content.Context;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.constants.BookType;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.utils.UtilsString;

/**
 * An eBook URL gets encoded with the eBook's ID, request and provider ID, and MD5 hash of all these things
 * and then sent to server. Outgoing URL is looking as this:
 * <p>
 * SITE_EBOOK?b=BOOK_ID&o=REQUEST_ID:INVOICE_NUMBER&h=HASH&p=PROVIDER_ID&t=TIMESTAMP&f=FILE_FORMAT&x=
 * <p>
 */
public abstract class EBookParser
{
	/** The appropriate hash algorithm */
	protected static final String HASH_STANDARD = "MD5";

	/**
	 * The algorithm fills the EBook download URL with the request ID, timestamp and hash.
	 *
	 * @param book
	 * @param context
	 * @return new book URL
	 */
	public String prepareURL(final EBook book, final Context context)
	{
		final String android_id = EB20Decipher.getInstance().getRequestStringID(context);
		final String currentTime = String.valueOf(System.currentTimeMillis() / 1000);

		final String hash_to_crypt = book.getID() + context.getResources().getString(R.string.hash_fileFormat) + android_id + ":"
				+ book.getInvoiceID() + context.getResources().getString(R.string.hash_provider) + currentTime
				+ context.getResources().getString(R.string.hash_secretKey);
		final String hash = UtilsString.hash(hash_to_crypt, HASH_STANDARD);
		String bookURL = context.getResources().getString(R.string.url_siteEbook) + "?" + "b=" + book.getID() + "&" + "o="
				+ android_id + ":" + book.getInvoiceID() + "&" + "h=" + hash + "&" + "p="
				+ context.getResources().getString(R.string.hash_provider) + "&" + "t=" + currentTime + "&" + "f="
				+ context.getResources().getString(R.string.hash_fileFormat) + "&" + "x=";

		if (book.getBookType() == BookType.pdf)
		{
			bookURL += "&fp=1";
		}

		return bookURL;
	}

}
