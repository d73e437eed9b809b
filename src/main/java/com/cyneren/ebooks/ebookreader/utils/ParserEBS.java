package com.cyneren.ebooks.ebookreader.utils;

import android.content.Context;

import com.evderio.ebookreader.R;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Parser for a ready URL prepared by the editor. The URL is rebuilt with the device's request ID added to the
 * order ID and a new hash.
 *
 */
public class ParserEBS extends EBookParser
{
	/** The URL prepared by editor */
	private String mUrl;

	/**
	 * The constructor.
	 *
	 * @param url the actual url for downloading the book.
	 */
	public ParserEBS(final String url)
	{
		mUrl = url;
	}

	/**
	 * The method fills the distributor URL for getting book
	 */
	@Override
	public String prepareURL(final EBook book, final Context context)
	{
		return processUrl(mUrl, context);
	}

	/**
	 * Get the expiry date for the current book
	 *
	 * @param url url to get information out from
	 * @return date in format dd/MM/yyyy
	 */
	public static String getExpiryDate(final String url)
	{
		String date;

		try
		{
			final Map<String, String> parameters = UtilsNetwork.getUrlParameters(url);

			String receivedDate = parameters.get("x");
			final String year = receivedDate.substring(0, 4);
			final String month = receivedDate.substring(4, 6);
			final String day = receivedDate.substring(6, 8);
			receivedDate = day + "/" + month + "/" + year;

			date = receivedDate;
		}
		catch (final UnsupportedEncodingException e)
		{
			e.printStackTrace();
			date = "unlimited";
		}

		return date;
	}

	private String processUrl(final String url, final Context context)
	{
		final String unencryptedkey = context.getResources().getString(R.string.hash_secretKey);
		final String itemId, invoiceId, provider, expire, timestamp, fileFormat;

		String stringForHash;

		try
		{
			final Map<String, String> parameters = UtilsNetwork.getUrlParameters(url);
			itemId = parameters.get("b");
			invoiceId = parameters.get("o");
			provider = parameters.get("p");
			timestamp = parameters.get("t");
			fileFormat = parameters.get("f");
			expire = parameters.get("x");

			stringForHash = itemId + fileFormat + invoiceId + provider + expire + timestamp + unencryptedkey;
		}
		catch (final UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return "";
		}

		final String androidID = EB20Decipher.getInstance().getRequestStringID(context);

		stringForHash = itemId + fileFormat + androidID + ":" + invoiceId + provider + expire + timestamp + unencryptedkey;

		final String hash = UtilsString.hash(stringForHash, HASH_STANDARD);
		final String siteBook = context.getResources().getString(R.string.url_siteEbook);

		final String new_url = siteBook + "?" + "b" + "=" + itemId + "&" + "o" + "="
				+ androidID + ":" + invoiceId + "&" + "h" + "=" + hash + "&" + "p"
				+ "=" + provider + "&" + "t" + "=" + timestamp + "&" + "f" + "="
				+ fileFormat + "&" + "x" + "=" + expire;

		return new_url;
	}

}
