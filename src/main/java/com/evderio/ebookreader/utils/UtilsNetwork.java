/*
 * Network helpers: they wrap OkHttp calls as RxJava Singles, read the active connection, split
 * WebView cookies and URL queries into pairs, and turn a bookshelf XML document into EBook
 * objects. executeAsync hands the call to enqueueCall, which maps OkHttp's two callbacks onto the
 * subscriber. The connection checks all go through getActiveNetworkInfo and read false when no
 * network is active. parseBookShelf reads each field through childText, so absent elements become
 * empty strings rather than nulls.
 */
package com.evderio.ebookreader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import com.evderio.ebookreader.library.EBook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java8.util.Optional;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import rx.Single;
import rx.SingleSubscriber;

public class UtilsNetwork {
    public static Single<Response> executeAsync(Call call) {
        // Nothing is sent until the Single is subscribed; each subscription enqueues this same
        // Call object, and OkHttp accepts a given Call only once.
        return Single.create(subscriber -> UtilsNetwork.enqueueCall(call, subscriber));
    }

    public static Optional<NetworkInfo> getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo may return null when no network is active; the Optional turns that
        // into an empty value, which callers map to false.
        return Optional.ofNullable(cm.getActiveNetworkInfo());
    }

    public static List<Pair<String, String>> getCookies(String url) {
        CookieManager cm = CookieManager.getInstance();
        String cookies = cm.getCookie(url);

        List<Pair<String, String>> result = new ArrayList<>();
        // no cookies stored for this url
        if (cookies == null) {
            return result;
        }
        // The header-style string is split on ';' and each piece trimmed. "a=1; b=x=y; flag" gives
        // (a,1) and (b,x=y), because only the first '=' separates; flag is dropped for having
        // none.
        for (String cookieString : cookies.split(";")) {
            cookieString = cookieString.trim();

            int indexOfSeparator = cookieString.indexOf('=');
            if (indexOfSeparator < 0) {
                continue;
            }
            String name = cookieString.substring(0, indexOfSeparator);
            String value = cookieString.substring(indexOfSeparator + 1);

            result.add(Pair.create(name, value));
        }

        return result;
    }

    public static boolean isMobileConnected(Context context) {
        Optional<NetworkInfo> activeNetwork = UtilsNetwork.getActiveNetworkInfo(context);
        return activeNetwork
            .map(UtilsNetwork::isMobileNetwork)
            .orElse(false);
    }

    public static boolean isWifiConnected(Context context) {
        Optional<NetworkInfo> activeNetwork = UtilsNetwork.getActiveNetworkInfo(context);
        return activeNetwork
            .map(UtilsNetwork::isWifiNetwork)
            .orElse(false);
    }

    /**
     * True when a network is active and connected.
     */
    public static boolean isInternetConnection(Context context) {
        return UtilsNetwork.getActiveNetworkInfo(context)
            .map(NetworkInfo::isConnected)
            .orElse(false);
    }

    /**
     * The decoded query parameters of a url, in their order; a name given twice keeps its last
     * value. A url without a query gives an empty map.
     */
    public static Map<String, String> getUrlParameters(String url) throws UnsupportedEncodingException {
        Map<String, String> parameters = new LinkedHashMap<>();
        // Only the text after the first '?' is read. For "p?x=1&y&x=2" the result is {x=2, y=""},
        // and x keeps the first position LinkedHashMap gave it. Empty pieces from "&&" are
        // skipped, and URLDecoder also turns '+' into a space.
        int query = url.indexOf('?');
        if (query < 0) {
            return parameters;
        }
        for (String pair : url.substring(query + 1).split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return parameters;
    }

    /**
     * The decoded value of one query parameter of a url, or null when it has none.
     */
    public static String getUrlParameter(String url, String name) throws UnsupportedEncodingException {
        // Null also comes back when the url has no '?' at all; a parameter without '=' gives an
        // empty string, not null.
        return getUrlParameters(url).get(name);
    }

    /**
     * The books of an account's bookshelf: each book element (children ID, title, author,
     * authorsortbystring, publicationDate, subjectID, subject, totalBookPage, orderID and type, the
     * network format that tells PDF from EPUB) becomes a book that is not downloaded yet. Text that
     * is not such a list gives an empty list.
     */
    public static ArrayList<EBook> parseBookShelf(String xml) {
        ArrayList<EBook> books = new ArrayList<>();
        NodeList nodes;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Rejecting any DOCTYPE means a document that declares one fails to parse and lands in
            // the catch below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // getElementsByTagName matches book elements at any depth, in document order.
            nodes = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .getElementsByTagName("book");
        } catch (Exception e) {
            SLogBase.rootLog.errorThrowableMessage(e, "Cannot parse the bookshelf");
            return books;
        }
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            EBook book = EBook.createEmptyBookFromNetworkType(childText(element, "type"));
            book.setID(childText(element, "ID"));
            book.setTitle(childText(element, "title"));
            book.setAuthor(childText(element, "author"));
            book.setAuthorSortByString(childText(element, "authorsortbystring"));
            book.setPublicationDate(childText(element, "publicationDate"));
            book.setSubjectID(childText(element, "subjectID"));
            book.setSubject(childText(element, "subject"));
            book.setTotalBookPage(childText(element, "totalBookPage"));
            try {
                // childText has already trimmed the text, so " 42 " gives 42; an empty or
                // non-numeric orderID throws and is swallowed.
                book.setInvoiceID(Integer.parseInt(childText(element, "orderID")));
            } catch (NumberFormatException e) {
                // no order: the book keeps invoice 0
            }
            books.add(book);
        }
        return books;
    }

    private static String childText(Element element, String name) {
        NodeList children = element.getElementsByTagName(name);
        // Only the first descendant with that tag name is read, at any depth below the element;
        // its whole text content, nested text included, is trimmed.
        return children.getLength() == 0 ? "" : children.item(0).getTextContent().trim();
    }

    private static void enqueueCall(Call call, SingleSubscriber subscriber) {
        // Both callbacks run on OkHttp's dispatcher thread, so subscribers see results off the
        // main thread unless they observe elsewhere.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                subscriber.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every status code arrives here as success, 404 and 500 included; the subscriber
                // gets the Response with its body still open and must close it.
                subscriber.onSuccess(response);
            }
        });
    }

    private static Boolean isMobileNetwork(NetworkInfo networkInfo) {
        // Returns a boxed Boolean so it fits Optional.map; a network counts only when it is
        // available, connected and of mobile type.
        return networkInfo.isAvailable() && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static Boolean isWifiNetwork(NetworkInfo networkInfo) {
        return networkInfo.isAvailable() && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
