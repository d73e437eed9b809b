package com.evderio.ebookreader.clouds.ebookscom;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Builds the store's URLs: book and search pages, covers, the suggestions feed and the validated
 * download link. When the system property "ebookreader.server" holds a base URL (such as
 * "http://127.0.0.1:8123"), every store, device, sync and support URL is sent to that server
 * instead, keeping its path; without it the code's own hosts are used.
 */
public class EbooksComUrls
{
	public static final String SERVER_PROPERTY = "ebookreader.server";

	private static final String STORE = "https://www.shop.example";
	private static final String SECURE = "https://sec.evderio.com/account";

	/**
	 * Replaces scheme, host and port of the url with the configured server; the path and query
	 * stay. Without the setting the url is returned as it is.
	 */
	public static String resolve(String url)
	{
		String server = System.getProperty(SERVER_PROPERTY);
		if (TextUtils.isEmpty(server) || url == null)
			return url;

		int hostStart = url.indexOf("://");
		if (hostStart < 0)
			return url;
		int pathStart = url.indexOf('/', hostStart + 3);
		String path = pathStart < 0 ? "/" : url.substring(pathStart);
		return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + path;
	}

	/**
	 * True when host is the configured server's host, so pages served by it count as store pages.
	 */
	public static boolean isServerHost(String host)
	{
		return host != null && host.equalsIgnoreCase(serverHost());
	}

	/**
	 * The configured server's host when set, else host; used for the reachability test.
	 */
	public static String resolveHost(String host)
	{
		String serverHost = serverHost();
		return serverHost != null ? serverHost : host;
	}

	/**
	 * The host of the configured server, or null when none is set or its URL gives no host.
	 */
	private static String serverHost()
	{
		String server = System.getProperty(SERVER_PROPERTY);
		if (TextUtils.isEmpty(server))
			return null;
		try
		{
			return URI.create(server).getHost();
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}

	public static String storeBook(long bookId)
	{
		return resolve(STORE + "/book/" + bookId + "/");
	}

	public static String bookUrl(long bookId, String bookName, String geoId)
	{
		String url = STORE + "/book/" + bookId + "/" + slug(bookName) + "/";
		if (!TextUtils.isEmpty(geoId))
			url += "?geo=" + encode(geoId);
		return resolve(url);
	}

	public static String buildBookUrl(long bookId, String title, String publisher)
	{
		return resolve(STORE + "/book/" + bookId + "/" + slug(title) + "/" + slug(publisher) + "/");
	}

	public static String getBookDetailsUrl(long bookId, String title, String author)
	{
		return resolve(STORE + "/book/" + bookId + "/" + slug(title) + "/" + slug(author) + "/");
	}

	public static String searchUrl(String query)
	{
		return resolve(STORE + "/search.asp?term=" + encode(query));
	}

	/**
	 * Suggestions feed for a bookshelf search; SuggestionsParser reads its answer.
	 */
	public static String buildInfoUrl(String query)
	{
		return resolve(STORE + "/ebr/suggestions.asp?term=" + encode(query));
	}

	public static String getCoverUrl(long bookId)
	{
		return coverUrl(bookId, false);
	}

	public static String coverUrl(long bookId, boolean large)
	{
		return resolve(STORE + "/covers/" + (large ? "large/" : "") + bookId + ".jpg");
	}

	/**
	 * Download link of a bought book for this device. The timestamp is in seconds.
	 */
	public static String buildValidateUrl(long bookId, long invoiceId, String deviceId, long timestamp, boolean isPdf)
	{
		return resolve(SECURE + "/validate-download.asp"
				+ "?bookid=" + bookId
				+ "&invoiceid=" + invoiceId
				+ "&deviceid=" + encode(deviceId)
				+ "&ts=" + timestamp
				+ "&format=" + (isPdf ? "pdf" : "epub"));
	}

	private static String encode(String s)
	{
		try
		{
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

	/**
	 * Lower-case words joined by '-', e.g. "The Old Man" gives "the-old-man".
	 */
	private static String slug(String s)
	{
		if (s == null)
			return "";
		return s.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}
}
