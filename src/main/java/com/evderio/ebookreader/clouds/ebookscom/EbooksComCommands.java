/*
 * Talks to the book store's account and library backend: it registers and logs in accounts,
 * recovers passwords, reports device tokens, downloads book files and syncs the bookshelf into the
 * local database. Requests go through three static OkHttp clients, each with a
 * WebviewCookieHandler cookie jar, and login reads the resulting session back through cookie
 * lookups rather than from the response body. Most operations return RxJava 1 Observables built
 * from small private steps, where filters on unsuccessful responses turn those responses into
 * empty streams rather than errors. A static lastSyncTime decides whether loadBooks fetches from
 * the network or reads the database cache.
 */
package com.evderio.ebookreader.clouds.ebookscom;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.evderio.ebookreader.EbookReaderAppBase;
import com.evderio.ebookreader.EbookReaderPrefs;
import com.evderio.ebookreader.cloudmsg.FCMWrapper;
import com.evderio.ebookreader.clouds.AuthException;
import com.evderio.ebookreader.clouds.InvalidBookException;
import com.evderio.ebookreader.clouds.R;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBook;
import com.evderio.ebookreader.clouds.ebookscom.db.EbooksComBookContract;
import com.evderio.ebookreader.clouds.models.TokenRequest;
import com.evderio.ebookreader.clouds.virtualfs.FSProvider;
import com.evderio.ebookreader.crypto.EB20Decipher;
import com.evderio.ebookreader.db.models.BookshelfBook;
import com.evderio.ebookreader.dev.FeatureFlags;
import com.evderio.ebookreader.utils.ActivityUtils;
import com.evderio.ebookreader.utils.Pair;
import com.evderio.ebookreader.utils.SLogBase;
import com.evderio.ebookreader.utils.UtilsNetwork;
import com.evderio.ebookreader.utils.UtilsPackage;
import com.evderio.ebookreader.utils.UtilsString;
import com.evderio.ebookreader.utils.cpao.IterableCursor;
import com.evderio.ebookreader.utils.io.ProgressOutputStream;
import com.evderio.ebookreader.utils.net.OkHttpUserAgentInterceptor;
import com.evderio.ebookreader.utils.rx.UtilsRx;
import com.evderio.ebookreader.utils.webview.WebviewCookieHandler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReaderInputStream;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class EbooksComCommands
{
	/**
	 * The first argument sets redirect following, so this client does not follow redirects; the
	 * login flow depends on this, because checkLoginRedirect only accepts a raw 302.
	 */
	private static final OkHttpClient mainClient = EbooksComCommands.createHttpClient(false, true);
	/**
	 * Used only by downloadBook, where each Call is registered with a CancellationNotifier so it
	 * can be cancelled in flight.
	 */
	private static final OkHttpClient cancelableClient = EbooksComCommands.createHttpClient(true, false);
	private static final OkHttpClient secondaryClient = EbooksComCommands.createHttpClient(true, true);

	/**
	 * Milliseconds from SystemClock.elapsedRealtime at the last completed bookshelf sync; 0 means
	 * no sync in this process, so isSyncStale is true once uptime passes five minutes.
	 */
	private static long lastSyncTime = 0;
	private static String userAgent = null;

	/**
	 * Immutable session data read from login cookies; token holds the authenticator cookie value
	 * and may be null when that cookie is absent.
	 */
	public static final class AccountInfo
	{
		public AccountInfo(String email, long userId, String token)
		{
			this.email = email;
			this.userId = userId;
			this.token = token;
		}

		public final String email;
		public final long userId;
		public final String token;
	}

	public static Observable<BookshelfBook> fetchBookshelfBooks(String id)
	{
		// Reads the info response as characters and re-encodes it as bytes for SuggestionsParser
		// (the one-argument ReaderInputStream uses the platform default charset), then emits each
		// parsed book; a non-2xx response yields an empty stream.
		return executeSecondary(newRequestBuilder(EbooksComUrls.buildInfoUrl(id)).build())
				.filter(Response::isSuccessful)
				.compose(UtilsRx.mapCatch(EbooksComCommands::getBodyReader))
				.map(ReaderInputStream::new)
				.compose(UtilsRx.flatMapCatch(EbooksComCommands::parseBookshelfStream));
	}

	@NonNull
	private static Observable<BookshelfBook> parseBookshelfStream(ReaderInputStream reader) throws Throwable
	{
		return Observable.from(new SuggestionsParser().parse(reader));
	}

	public interface Callback
	{
		void onSuccess();

		void onFailure();
	}

	public enum RegistrationResult
	{
		SUCCESS,
		USER_EXISTS,
		SERVER_ERROR,
		CLIENT_ERROR,
		;

		public static RegistrationResult fromResponse(String response)
		{
			// The whole body must be a bare integer: "1" gives SUCCESS, "0" USER_EXISTS, any other
			// integer such as "2" SERVER_ERROR, and text such as "1\n" or "OK" throws
			// NumberFormatException.
			int code = Integer.parseInt(response);
			if (code == 1) return SUCCESS;
			if (code == 0) return USER_EXISTS;
			return SERVER_ERROR;
		}
	}

	public enum RecoverPasswordResult
	{
		SUCCESS,
		EMAIL_NOT_FOUND,
		INPUT_NOT_VALID,
		SERVER_ERROR,
		;

		public static RecoverPasswordResult fromResponse(String response)
		{
			// Same mapping as registration: "1" is SUCCESS, "0" EMAIL_NOT_FOUND, any other integer
			// SERVER_ERROR; recoverPassword catches the NumberFormatException for non-numeric
			// bodies.
			int code = Integer.parseInt(response);
			if (code == 1) return SUCCESS;
			if (code == 0) return EMAIL_NOT_FOUND;
			return SERVER_ERROR;
		}
	}

	// Register
	public static Observable<RegistrationResult> registerAccount(String login, String password)
	{
		// fromCallable defers URL building until subscription, so an exception from resolving the
		// URL arrives as onError instead of being thrown to the caller.
		return Observable.fromCallable(EbooksComCommands::buildRegisterUrl)
				.flatMap(url -> submitRegistration(login, password, url));
	}

	@NonNull
	private static Observable<RegistrationResult> submitRegistration(String login, String password, String url)
	{
		// Posts the credentials as a form; a non-2xx status is filtered out, and the resulting
		// empty stream is turned into CLIENT_ERROR by defaultIfEmpty.
		return executeRequest(
				newRequestBuilder(url)
						.post(new FormBody.Builder()
								.add("txtEmail", login)
								.add("txtPassword", password)
								.build())
						.build()
		)
				.filter(Response::isSuccessful)
				.compose(UtilsRx.mapCatch(EbooksComCommands::parseRegistrationResult))
				.defaultIfEmpty(RegistrationResult.CLIENT_ERROR);
	}

	@NonNull
	private static String buildRegisterUrl() throws Exception
	{
		return new UrlBuilder(EbooksComUrls.resolve("https://sec.evderio.com/account/register-submit-er.asp"))
				.build();
	}

	@NonNull
	private static RegistrationResult parseRegistrationResult(Response r) throws Throwable
	{
		// OkHttp's string() reads the whole body and closes it, so the body can be read only once.
		String str = r.body().string();
		return RegistrationResult.fromResponse(str);
	}
	// ~Register

	// RecoverPassword
	public static RecoverPasswordResult recoverPassword(String login)
	{
		// Returns INPUT_NOT_VALID without any network call when encodeEmail rejects the login and
		// returns null.
		String urlEncodedLogin = UtilsString.encodeEmail(login);
		if (urlEncodedLogin == null) return RecoverPasswordResult.INPUT_NOT_VALID;
		String url = UtilsString.format("%s?%s=%s", EbooksComUrls.resolve("https://sec.evderio.com/account/forgotten-er.asp"), "txtEmail", urlEncodedLogin);

		Request request = newRequestBuilder(url).build();

		try
		{
			// A blocking call on the caller's thread, so this method must not run on the Android
			// main thread; string() below also closes the response.
			Response response = mainClient.newCall(request).execute();
			String responseBody = response.body().string();
			return RecoverPasswordResult.fromResponse(responseBody);
		}
		catch (IOException | NumberFormatException e)
		{
			// Network failures and non-numeric bodies are treated alike as SERVER_ERROR.
			return RecoverPasswordResult.SERVER_ERROR;
		}
	}
	// ~RecoverPassword

    // SendToken
    public static void sendTokenOnMainThread(final TokenRequest.Action action)
    {
        // The runnable runs on the main looper, but sendTokenRequest moves the actual work onto
        // the io scheduler, so the main thread only starts the chain.
        new Handler(Looper.getMainLooper()).post(() -> {
            sendTokenOnBackgroundThread(action);
        });
    }

    private static void sendTokenOnBackgroundThread(TokenRequest.Action action)
    {
        sendTokenRequest(action, null);
    }

    public static void sendTokenRequest(TokenRequest.Action action)
    {
        sendTokenRequest(action, null);
    }

    public static void sendTokenRequest(TokenRequest.Action action, @Nullable Callback callback)
    {
        // The subscription is not kept, so nothing can cancel it. A null or empty token filters
        // the stream to empty; because only onNext and onError handlers are given, neither
        // callback method is called in that case.
        Observable.fromCallable(EbooksComCommands::fetchDeviceToken)
                .filter(EbooksComCommands::hasToken)
                .map(token -> createTokenRequest(action, token))
                .map(request -> logAndBuildRequest(action, request))
                .flatMap(EbooksComCommands::executeRequest)
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe((Response response) -> handleTokenResponse(action, callback, response),
                        (Throwable throwable) -> handleTokenError(callback, throwable));
    }

    private static Boolean hasToken(String token)
    {
        return token != null && !token.isEmpty();
    }

    private static Request logAndBuildRequest(TokenRequest.Action action, TokenRequest tokenRequest)
    {
        String action_str = action.name();
        String json = tokenRequest.toJson();

        // The logged body contains the full token JSON.
        Logs.log.debug("Send token: action: " + action_str+ ", body : " + json);

        return buildDeviceActionRequest(tokenRequest);
    }

    @NonNull
    private static Request buildDeviceActionRequest(TokenRequest tokenRequest)
    {
        // Sends the TokenRequest JSON with the content-type and API-version header pairs taken
        // from TokenRequest.
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), tokenRequest.toJson());
        return newRequestBuilder(EbooksComUrls.resolve("https://www.evderio.com/api/devices/actions"))
                .addHeader(TokenRequest.CONTENT_TYPE_HEADER.first, TokenRequest.CONTENT_TYPE_HEADER.second)
                .addHeader(TokenRequest.API_VERSION_HEADER.first, TokenRequest.API_VERSION_HEADER.second)
                .post(body)
                .build();
    }

    @NonNull
    private static TokenRequest createTokenRequest(TokenRequest.Action action, String token)
    {
        return new TokenRequest(token, action);
    }

    private static String fetchDeviceToken() throws Exception
    {
        // With the Data feature flag on, the EB20Decipher device id replaces the FCM registration
        // token.
        String token = FeatureFlags.Data.enabled ? EB20Decipher.getDeviceId() : FCMWrapper.getInstance().getToken();
        Logs.log.debug("Send token: " + token);
        return token;
    }

    private static void handleTokenError(Callback callback, Throwable throwable)
    {
        // Any failure in the chain, including an exception while fetching the token, ends here and
        // reports onFailure.
        Logs.log.warnThrowableMessage(throwable, "Send token: Cannot send token");
        if (null != callback) callback.onFailure();
    }

    private static void handleTokenResponse(TokenRequest.Action action, Callback callback, Response response)
    {
        String action_str = action.name();
        String response_str = response.toString();

        Logs.log.debug("Send token: action: " + action_str + ", response:" + response_str);
        // The response is closed before its code is checked; code() is still available after close
        // because it is status metadata, not body content.
        response.close();

        if (null != callback)
        {
            // Only an exact 200 counts as success, so 201 or 204 report onFailure.
            if (response.code() == 200)
                callback.onSuccess();
            else callback.onFailure();
        }
    }
	// ~SendToken

    public static OkHttpClient getHttpClient(boolean retry, boolean page_check)
	{
		// Builds a new client on every call instead of returning one of the shared static clients.
		return createHttpClient(retry, page_check);
	}

    public static OkHttpClient createClient(boolean retry, boolean page_check, List<Interceptor> interceptors)
	{
		return buildHttpClient(retry, page_check, interceptors);
	}

    public static OkHttpClient createHttpClient(boolean retry, boolean page_check)
	{
		List<Interceptor> interceptors = new ArrayList<>();
		return buildHttpClient(retry, page_check, interceptors);
	}

	private static void configureBuilder(OkHttpClient.Builder builder, boolean page_check)
	{
	}

	public static OkHttpClient buildHttpClient(boolean retry, boolean page_check, List<Interceptor> interceptors)
	{
		// Every client built here gets its own WebviewCookieHandler instance over the application
		// context.
		WebviewCookieHandler cookieHandler = new WebviewCookieHandler(EbookReaderAppBase.getAppContext());
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.cookieJar(cookieHandler)
				.connectTimeout(60, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
                .followRedirects(retry)
                .followSslRedirects(retry)
				.addNetworkInterceptor(new OkHttpUserAgentInterceptor(getUserAgent()));
		configureBuilder(builder, page_check);
		// Extra interceptors are added as application interceptors, in list order.
		StreamSupport.stream(interceptors).forEach(builder::addInterceptor);
		return builder.build();
	}

	public static void logout()
	{
		Request req = newRequestBuilder(EbooksComUrls.resolve("https://sec.evderio.com/account/logout-iphone.asp")).build();

		try
		{
			// Blocking and fire-and-forget: the response is closed unread and I/O errors are
			// ignored, so the caller never learns whether logout reached the server.
			mainClient.newCall(req).execute().close();
		}
		catch (IOException e)
		{
			// ignore
		}
	}

	// login & session
	public static Observable<AccountInfo> login(@NonNull String username, @NonNull String password)
	{
		// Login succeeds only when the auth GET answers 302, session cookies then yield a user
		// name and numeric id, and verifyAccount emits; any other status or missing cookies end in
		// AuthException.
		return Observable.fromCallable(() -> buildLoginUrl(username, password))
				.flatMap(EbooksComCommands::fetchAccountInfo);
	}

	private static Observable<AccountInfo> fetchAccountInfo(String url)
	{
		return executeRequest(
				newRequestBuilder(url).build()
		)
				.flatMap(EbooksComCommands::checkLoginRedirect)
				.map(EbooksComCommands::readSessionFromCookies)
				.flatMap(EbooksComCommands::requireSession)
				.flatMap(EbooksComCommands::verifyAccount);
	}

	private static AccountInfo passAccountInfo(AccountInfo session, Response r)
	{
		return session;
	}

	public static Observable<AccountInfo> verifyAccount(AccountInfo session)
	{
		// With the Store flag off, the session passes through without a verification request.
		if (!FeatureFlags.Store.enabled)
			return Observable.just(session);

		// Sends the user id, the device id as "token" and the session authenticator as
		// "check_value"; the session is emitted whatever status the server returns, because
		// passAccountInfo ignores the response.
		Request request = EbooksComCommands.buildTokenRequest(session.userId, EB20Decipher.getDeviceId(), session.token).build();
		return executeRequest(request)
				.map(r -> passAccountInfo(session, r));
	}

	private static Observable<AccountInfo> requireSession(Optional<AccountInfo> o)
	{
		// Turns an empty Optional into an AuthException so that missing session cookies fail the
		// login stream.
		return o
				.map(Observable::just)
				.orElse(Observable.error(new AuthException()));
	}

	private static Observable<Response> checkLoginRedirect(Response r)
	{
		// The mainClient does not follow redirects, so a successful login arrives as the 302
		// itself; a 200, for example a re-shown login form, is treated as an authentication
		// failure.
		return r.code() == 302 ? Observable.just(r) : Observable.error(new AuthException());
	}

	private static Optional<AccountInfo> readSessionFromCookies(Response r)
	{
		return getSessionFromCookies();
	}

	private static String buildLoginUrl(String login, String password) throws Exception
	{
		// Values are URL-encoded here because UrlBuilder joins parameters without encoding them.
		String url = new UrlBuilder(EbooksComUrls.resolve("https://sec.evderio.com/account/login-auth-iphone.asp"))
				.addParameter("txtUsername", urlEncode(login))
				.addParameter("txtPassword", urlEncode(password))
				.addParameter("hdr", "")
				.build();

		// the url carries the credentials, so it is not logged
		SLogBase.generalLog.debug("apicall: openSession");

		return url;
	}

    @NonNull
    private static Request.Builder buildTokenRequest(Long user_id, String token, String check_value)
    {
        // Builds the JSON by string formatting, with user_id as a bare number and the other two
        // values placed inside quotes.
        String json_str = String.format("{\"user_id\":%d,\"token\":\"%s\", \"check_value\":\"%s\"}",
                user_id, token, check_value);
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), json_str);
        return new Request.Builder().url(EbooksComUrls.resolve("https://www.evderio.com/login/ebookreader/token")).post(body);
    }

	public static Optional<AccountInfo> getSessionFromCookies()
	{
		try
		{
			// All three values come from cookies stored for the site root, as "&"-separated
			// field=value pairs inside the "user" and "userPTI" cookies.
			String userName = getCookieValue("user", "UName");
			String userId = getCookieValue("user", "UID");
			String authenticator = getCookieValue("userPTI", "authenticator");

			// A name and an id are both required; the authenticator may be missing and is then
			// stored as null.
			if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(userId))
				return Optional.empty();

			userName = UtilsString.urlDecode(userName);
			Logs.log.debugFormat("name: '%s'; id: '%s'; authenticator: '%s'", userName, userId,
					TextUtils.isEmpty(authenticator) ? authenticator : "***");
			// A non-numeric UID throws NumberFormatException, which the catch below turns into an
			// empty Optional.
			return Optional.of(new AccountInfo(userName, Long.parseLong(userId), authenticator));
		}
		catch (Exception e)
		{
			Logs.log.warnThrowableMessage(e, "Cannot get session from cookies");
			return Optional.empty();
		}
	}

	/**
	 * Returns the text after the first pair that starts with the field name, skipping one
	 * separator character; for example, cookie "UName=a%40b&UID=42" with field "UID" gives "42". A
	 * missing cookie or field gives null.
	 */
	private static String getCookieValue(String key, String field)
	{
		try
		{
			String cookie = getCookieByName(key);
			if (TextUtils.isEmpty(cookie)) return null;
			String[] pairs = cookie.split("&");
			for (String s : pairs)
			{
				if (s.startsWith(field))
					return s.substring(field.length() + 1);
			}
		}
		catch (Exception e)
		{
			Logs.log.warnThrowableMessage(e, "Cannot get info by keys '" + key + "', '" + field + "' from cookies");
		}
		return null;
	}

	private static String getCookieByName(String key)
	{
		try
		{
			// Takes the first cookie whose name equals key; when none matches, Optional.get throws
			// NoSuchElementException, which is logged and turned into null.
			return StreamSupport.stream(UtilsNetwork.getCookies(EbooksComUrls.resolve("https://www.evderio.com/")))
					.filter(k -> k.first.equals(key))
					.findFirst()
					.map(k -> k.second)
					.get();
		}
		catch (Exception e)
		{
			Logs.log.warnThrowableMessage(e, "Cannot get info by key '" + key + "' from cookies");
			return null;
		}
	}

	// downloads
	public interface CancellationListener
	{
		void onCancel();
	}

	/**
	 * downloadBook registers the OkHttp call's cancel method through addCancelListener, so cancel
	 * is expected to notify every registered listener.
	 */
	public interface CancellationNotifier
	{
		boolean isCancelled();

		void cancel();

		void addCancelListener(CancellationListener l);
	}

	/**
	 * The first sixteen bytes of the error page the backend can send in place of a book;
	 * checkNotErrorPage compares each download's first sixteen bytes against it.
	 */
	private static final byte[] errorPageSignature = {0x0D, 0x0A, 0x0D, 0x0A, 0x3C, 0x21, 0x44, 0x4F, 0x43, 0x54, 0x59, 0x50, 0x45, 0x20, 0x68, 0x74};

	public static Observable<FSProvider.DownloadProgress> downloadBook(EbooksComBook.Id bookId, final OutputStream out, CancellationNotifier cancellationNotifier)
	{
		// The URL includes the current time, so a new URL is built on every download attempt.
		String bookUrl = getBookUrl(bookId);
		Logs.log.debugf("Downloading book from %s", bookUrl);

		return executeCancelable(
				newRequestBuilder(bookUrl).build(),
				cancellationNotifier
		)
				.filter(Response::isSuccessful)
				.filter(EbooksComCommands::isNotRedirect)
				.map(EbooksComCommands::pairWithContentSize)
				.map(EbooksComCommands::parseContentSize)
				.compose(UtilsRx.mapCatch(EbooksComCommands::openPairStream))
				.map(EbooksComCommands::bufferStream)
                .compose(UtilsRx.mapCatch(EbooksComCommands::checkBufferedStream)
                )
				.flatMap(it -> createCopyObservable(out, it));
	}

	private static Boolean isNotRedirect(Response r)
	{
		return !r.isRedirect();
	}

	private static Pair<Response, String> pairWithContentSize(Response r)
	{
		return Pair.of(r, r.header("Content-Size"));
	}

	private static Pair<Response, Long> parseContentSize(Pair<Response, String> pair)
	{
		return pair.mapSecond(EbooksComCommands::parseLongOrDefault);
	}

	/**
	 * Long.parseLong(null) also throws NumberFormatException, so a missing header and a value such
	 * as "12a" both give -1.
	 */
	private static Long parseLongOrDefault(String s)
	{
		try
		{
			return Long.parseLong(s);
		}
		catch (NumberFormatException | NullPointerException ignored)
		{
			return -1L;
		}
	}

	private static Pair<InputStream, Long> openPairStream(Pair<Response, Long> pair) throws Throwable
	{
		return pair.tryMapFirst(EbooksComCommands::getBodyStream);
	}

	private static Pair<BufferedInputStream, Long> bufferStream(Pair<InputStream, Long> pair)
	{
		return pair.mapFirst(BufferedInputStream::new);
	}

	private static Pair<InputStream, Long> checkBufferedStream(Pair<BufferedInputStream, Long> pair) throws Throwable
	{
		return pair.tryMapFirst(EbooksComCommands::checkNotErrorPage);
	}

	private static InputStream checkNotErrorPage(InputStream s) throws IOException
	{
		// mark(16) keeps the peeked bytes and reset rewinds to them, so the copy still begins at
		// byte zero of the book.
		byte[] sig = new byte[16];
		s.mark(16);
		s.read(sig, 0, 16);
		s.reset();

		// A full signature match throws InvalidBookException, which ends the stream with an error
		// instead of saving the error page as a book file.
		if (Arrays.equals(sig, errorPageSignature))
			throw new InvalidBookException(true, "Backend sent error instead of book");

		return s;
	}

	private static void copyBookToStream(Pair<InputStream, Long> pair, OutputStream out, Subscriber<? super FSProvider.DownloadProgress> subscriber)
	{
		try
		{
			// Copies on the subscribing thread; each progress callback emits the bytes written so
			// far together with the total size, which is -1 when the size is unknown.
			IOUtils.copy(pair.first, ProgressOutputStream.wrapWithListener(out, p ->
			{
				SLogBase.downloadLog.debug("ECC downloadBook() progress " + p);
				// When the subscriber has gone away, out is closed from inside the progress
				// callback; if that close fails, the callback returns without emitting progress.
				if (subscriber.isUnsubscribed())
				{
					SLogBase.downloadLog.debug("ECC downloadBook() canceled");
					try
					{
						out.close();
					}
					catch (IOException e)
					{
						return;
					}
				}
				subscriber.onNext(FSProvider.DownloadProgress.of(p, pair.second));
			}));

			subscriber.onCompleted();
		}
		catch (IOException e)
		{
			SLogBase.downloadLog.debug("ECC downloadBook() catch " + e.getMessage());

			subscriber.onError(e);
		}
		finally
		{
			// Both streams are closed here on every path; a failure to close out is reported
			// through onError.
			IOUtils.closeQuietly(pair.first);
			try
			{
				out.close();
			}
			catch (IOException e)
			{
				subscriber.onError(e);
			}
		}
	}

	private static InputStream getBodyStream(Response r) throws Throwable
	{
		ResponseBody body = r.body();
		// A response with no body fails with NullPointerException, which then reaches the
		// subscriber through the mapCatch step.
		Objects.requireNonNull(body);
		return body.byteStream();
	}

	private static Observable<FSProvider.DownloadProgress> createCopyObservable(OutputStream out, Pair<InputStream, Long> it)
	{
		// The copy starts when flatMap subscribes, on the thread that delivered the response,
		// because no scheduler is applied here.
		return Observable.create(subscriber -> copyBookToStream(it, out, subscriber));
	}

	public static void openSupportPage(Activity a)
	{
		boolean ok = ActivityUtils.openUri(a, Uri.parse(EbooksComUrls.resolve("https://support.evderio.com/hc/")));
		// The toast is posted to the UI thread because this method may be called from any thread.
		if (!ok) a.runOnUiThread(() -> showBrowserNotFound(a));
	}

	public static void openHelpDesk(Activity a)
	{
		openSupportPage(a);
	}

	private static void showBrowserNotFound(Activity a)
	{
		Toast.makeText(a, R.string.msg_browser_not_found, Toast.LENGTH_SHORT).show();
	}

	// bookshelf
	private enum BookshelfFields
	{
		Id,
		Title,
		Author,
		PublicationDate,
		SubjectId,
		Subject,
		TotalPages,
		CurrentPage,
		InvoiceId,
		AuthorDisplay,
		FileSize,
		AmigoReaderAvailable,
		BookType,
		;

		/**
		 * 13: records with fewer fields are dropped by hasEnoughFields before parsing.
		 */
		public static final int COUNT = values().length;
	}

	public static String getBookUrl(EbooksComBook.Id bookId)
	{
		// Passes the current time in seconds and a flag that is true only for PDF books.
		return EbooksComUrls.buildValidateUrl(bookId.accountId, bookId.bookId, EB20Decipher.getDeviceId(), System.currentTimeMillis() / 1000, bookId.type == EbooksComBook.Type.Pdf);
	}

	public static Observable<List<EbooksComBook>> fetchBookshelf(Context context, long accountId)
	{
		return executeSecondary(
				newRequestBuilder(new UrlBuilder(EbooksComUrls.resolve("https://sec.evderio.com/account/view-all-string-mobile.1.0.4.asp")).build()).build()
		)
				.filter(Response::isSuccessful)
				.compose(UtilsRx.mapCatch(EbooksComCommands::readWindows1252Body))
				.compose(UtilsRx.mapCatch(EbooksComCommands::checkNotLoginPage))
				.filter(EbooksComCommands::hasBookData)
				.map(EbooksComCommands::extractBookBody)
				.concatMap(EbooksComCommands::splitBookLines)
				.map(EbooksComCommands::splitBookFields)
				.filter(EbooksComCommands::hasEnoughFields)
				.map(fields -> parseBookRecord(accountId, fields))
				.flatMap(Observable::from)
				.toList()
				.doOnNext(books -> saveBooks(context, books))
                .doOnCompleted(() -> onBooksSynced(context))
                ;
	}

	private static List<EbooksComBook> parseBookRecord(long accountId, String[] split)
    {
        return parseBooks(accountId, split);
    }

	private static Boolean hasEnoughFields(String[] split)
    {
        return split.length >= BookshelfFields.COUNT;
    }

	private static String[] splitBookFields(String bookInfoString)
    {
        // Each line starts with "$$$": "$$$12$$$Title$$$..." loses its first three characters and
        // splits into ["12", "Title", ...]; split also drops trailing empty fields.
        return bookInfoString
                .substring(3)
                .split("\\${3}");
    }

	private static Observable<String> splitBookLines(String responseString)
    {
        // The regex matches both "<br/>" and "<br />".
        return Observable.from(responseString.split("<br\\s*/>"));
    }

	private static void onBooksSynced(Context context)
    {
        markSynced();
        EbookReaderPrefs.Accounts.setBooksLoaded(true);
        // The cached row count is read back after saving, so the flag reflects what the database
        // now holds.
        EbookReaderPrefs.Accounts.setHasAccountBooks(EbooksComBookContract.getCursor(context).stream().count() > 0);
    }

	private static void saveBooks(Context context, List<EbooksComBook> ebooksComBooks)
    {
        // Clearing first makes each sync a full replacement of the stored bookshelf.
        EbooksComBookContract.clearAll(context);
        EbooksComBookContract.saveAll(context, ebooksComBooks);
    }

	private static Boolean hasBookData(String response)
    {
        return !TextUtils.isEmpty(response) && response.contains("$$$");
    }

	@NonNull
    private static String extractBookBody(String response)
    {
        // When the response is a full HTML page, keeps the text from the first "$$$" up to
        // "</body>"; otherwise the whole string is used.
        return response.contains("<body>") ? response.substring(response.indexOf("$$$"), response.indexOf("</body>")) : response;
    }

	private static String checkNotLoginPage(String responseString) throws Throwable
    {
        if (responseString.contains("eBooks.com - Account Login"))
            throw new EbooksComAuthException(EbookReaderPrefs.Accounts.getAccountName());
        return responseString;
    }

	@NonNull
    private static String readWindows1252Body(Response r) throws Throwable
    {
        // The bookshelf body is decoded as windows-1252 whatever charset the response declares;
        // bytes() reads the body and closes it.
        return new String(r.body().bytes(), Charset.forName("windows-1252"));
    }

	private static Optional<EbooksComBook> findBook(Context context, long accountId, Func1<EbooksComBook, Boolean> filter)
	{
		// Always refreshes from the network and falls back to the cache on failure; errors left
		// over become an empty result. The matches are sorted, the first is taken, and the whole
		// chain blocks the calling thread.
		return loadBooks(context, accountId, true)
				.onErrorResumeNext(Observable.empty())
				.filter(filter)
				.toSortedList((book, other) -> compareByType(book, other))
				.flatMap(Observable::from)
				.map(Optional::ofNullable)
				.toBlocking()
				.firstOrDefault(Optional.empty());
	}

	public static Optional<EbooksComBook> findBook(Context context, long accountId, EbooksComBook.Id id)
	{
		return findBookByIdentity(context, accountId, id);
	}

	public static Optional<EbooksComBook> findBookById(Context context, long accountId, long bookId)
	{
		return findBook(context, accountId, book -> matchesBookId(bookId, book));
	}

	public static Optional<EbooksComBook> findBookByIdentity(Context context, long accountId, EbooksComBook.Id id)
	{
		return findBook(context, accountId, book -> matchesBookIdentity(id, book));
	}

	private static Boolean matchesBookIdentity(EbooksComBook.Id id, EbooksComBook book)
    {
        return book.uniqueId.isSameAccountAndType(id);
    }

	private static Boolean matchesBookId(long bookId, EbooksComBook book)
    {
        // Compares the given value against the accountId part of the book's unique id.
        return book.uniqueId.accountId == bookId;
    }

	private static Integer compareByType(EbooksComBook a, EbooksComBook b)
	{
		// The arguments are swapped so the sort runs in descending type order.
		return b.type.compareTo(a.type);
	}

	static Observable<EbooksComBook> getBooks(Context context, long accountId)
	{
		return loadBooks(context, accountId, false);
	}

	@NonNull
	private static Observable<List<EbooksComBook>> loadBooksAfterSync(Context context, long accountId)
	{
		// After a successful network sync, a SYNC_BOOKSHELF token action is sent in the
		// background.
		return fetchBookshelf(context, accountId).doOnCompleted(EbooksComCommands::requestBookshelfSync);
	}

	private static void requestBookshelfSync()
    {
        EbooksComCommands.sendTokenOnMainThread(TokenRequest.Action.SYNC_BOOKSHELF);
    }

	@NonNull
	private static Observable<EbooksComBook> loadCachedBooksOnError(Context context, Throwable error)
	{
		IterableCursor dbCursor = EbooksComBookContract.getCursor(context);
		// An authentication error with an empty cache is passed on. Any other error, or an
		// authentication error while cached books exist, falls back to the stored rows.
		if ((error instanceof EbooksComAuthException) && dbCursor.getCount() == 0)
		{
			dbCursor.close();
			return Observable.error(error);
		}

		return dbCursor.observeCursors().map(EbooksComBookContract::fromCursor);
	}

    public static Observable<EbooksComBook> loadBooks(Context context, long accountId, boolean forceRefresh)
    {
        // Goes to the network when forced or when the last sync is stale, and otherwise streams
        // straight from the database.
        if (forceRefresh || isSyncStale())
            return loadBooksAfterSync(context, accountId)
                    .concatMap(Observable::from)
                    .onErrorResumeNext(error -> loadCachedBooksOnError(context, error));
        else return EbooksComBookContract.observeAll(context);
    }

    private static void markSynced()
    {
        lastSyncTime = SystemClock.elapsedRealtime();
    }

    public static boolean isSyncStale()
    {
        // Five minutes is 300000 ms; for example, a sync at elapsedRealtime 1000000 stays fresh
        // until 1300000.
        return SystemClock.elapsedRealtime() > lastSyncTime + 5 * (60 * 1000);
    }

	/**
	 * One record can give several books, one per type listed in its BookType field; for example,
	 * "16,5" gives an Epub and a Pdf book that share every other field.
	 */
	private static List<EbooksComBook> parseBooks(long accountId, String[] fields)
	{
		try
		{
			long id = Long.parseLong(fields[BookshelfFields.Id.ordinal()]);

			Date pubDate = UtilsString.parseDate(fields[BookshelfFields.PublicationDate.ordinal()], "yyyy-MM-dd");

			EbooksComBook.ReadingState readingState = new EbooksComBook.ReadingState(pubDate,
					Integer.parseInt(fields[BookshelfFields.SubjectId.ordinal()]),
					fields[BookshelfFields.Subject.ordinal()],
					Integer.parseInt(fields[BookshelfFields.TotalPages.ordinal()]),
					Integer.parseInt(fields[BookshelfFields.CurrentPage.ordinal()]),
					Integer.parseInt(fields[BookshelfFields.InvoiceId.ordinal()]));

			return StreamSupport.stream(parseBookTypes(fields[BookshelfFields.BookType.ordinal()]))
					.map(rawType -> makeBookIdPair(readingState, id, rawType))
					.map(idWithType -> createBook(accountId, fields, readingState, idWithType))
					.collect(Collectors.toList());
		}
		catch (Exception e)
		{
            StringBuilder fieldList = new StringBuilder();
            fieldList.append("{");
            for (String field : fields)
            {
                fieldList.append("'").append(field).append("' ");
            }
            fieldList.append("}");
			Logs.log.warnThrowableMessage(e, "Cannot parse book info " + fieldList);
			return new ArrayList<>();
		}
	}

	private static Pair<EbooksComBook.Type, String> makeBookIdPair(EbooksComBook.ReadingState readingState, long id, EbooksComBook.Type rawType)
	{
		// The string id is formatted from the reading state's scrollPosition, the numeric id and
		// the type.
		return Pair.of(rawType, EbooksComBook.Id.format(readingState.scrollPosition, id, rawType));
	}

	private static EbooksComBook createBook(long accountId, String[] fields, EbooksComBook.ReadingState readingState, Pair<EbooksComBook.Type, String> idWithType)
	{
		return new EbooksComBook(-1, accountId, idWithType.second, idWithType.first, fields[BookshelfFields.Title.ordinal()], fields[BookshelfFields.Author.ordinal()], fields[BookshelfFields.AuthorDisplay.ordinal()], null, readingState);
	}

	private static EbooksComBook.Type toBookType(String str)
	{
		// A substring test, so any value containing "16" or "17" (for example "116") maps to Epub,
		// and everything else, such as "5", maps to Pdf.
		if (str.contains("16") || str.contains("17"))
			return EbooksComBook.Type.Epub;

		return EbooksComBook.Type.Pdf;
	}

	private static List<EbooksComBook.Type> parseBookTypes(String type)
	{
		// Splits on commas without trimming.
		return StreamSupport.stream(Arrays.asList(type.split(",")))
				.map(EbooksComCommands::toBookType)
				.collect(Collectors.toList());
	}
	// ~downloads

	@NonNull
	private static Observable<Response> executeRequest(Request request)
	{
		// Uses mainClient, so redirects come back to the caller as responses.
		return UtilsNetwork.executeAsync(mainClient.newCall(request)).toObservable();
	}

    @NonNull
    private static Observable<Response> executeSecondary(Request request)
    {
        return UtilsNetwork.executeAsync(secondaryClient.newCall(request)).toObservable();
    }

	@NonNull
	private static Observable<Response> executeCancelable(Request request, CancellationNotifier cancellationNotifier)
	{
		Call call = cancelableClient.newCall(request);
		// Cancelling an in-flight OkHttp call makes it fail with an IOException, which reaches the
		// download stream as an error.
		cancellationNotifier.addCancelListener(call::cancel);

		return UtilsNetwork.executeAsync(call).toObservable();
	}

	@NonNull
	private static Reader getBodyReader(Response r) throws Throwable
	{
		// OkHttp's charStream decodes using the charset declared in Content-Type, with UTF-8 as
		// the default.
		return r.body().charStream();
	}

	public static Request.Builder newRequestBuilder(String url)
	{
		return new Request.Builder()
				.url(url);
	}

	public static String getUserAgent()
	{
		// Built once and cached; every client built afterwards reuses the same string.
		if (userAgent == null)
			userAgent = buildUserAgent();

		return userAgent;
	}

    @NonNull
	private static String buildUserAgent()
	{
		// Format is "<app name> <version>, <model>, Android SDK <level>", e.g. "… 1.2, ModelX,
		// Android SDK 30".
		String pluginString = "Ebook Reader " + UtilsPackage.getVersionName(EbookReaderAppBase.getAppContext());
		String deviceString = android.os.Build.MODEL;
		String osString = "Android SDK " + android.os.Build.VERSION.SDK_INT;
		return pluginString + ", " + deviceString + ", " + osString;
	}

	// utils
	@NonNull
	private static String urlEncode(String s)
	{
		try
		{
			// Form encoding turns spaces into "+" and "@" into "%40"; UTF-8 is always supported,
			// so the fallback of returning the raw text is not expected to run.
			return URLEncoder.encode(s, StandardCharsets.UTF_8.name());
		}
		catch (UnsupportedEncodingException e)
		{
			SLogBase.rootLog.errorThrowableMessage(e, "Cannot encode data: " + s);
			return s;
		}
	}

	@NonNull
	public static Observable<Bitmap> loadCoverBitmap(Context context, long bookId, int width, int height)
	{
        // Observable.from(Future) blocks the subscribing thread until Glide finishes loading, so
        // callers should subscribe off the main thread.
        return Observable.from(Glide.with(context).asBitmap().load(EbooksComUrls.getCoverUrl(bookId)).submit(width, height));
	}

	/**
	 * Joins parameters as given, without encoding, so callers must encode values first; base with
	 * (a,1) and (b,2) builds "base?a=1&b=2".
	 */
	private static class UrlBuilder
	{
		@NonNull
		private final List<Pair<String, String>> parameters = new ArrayList<>();

		@NonNull
		private final String baseUrl;

		public UrlBuilder(@NonNull String baseUrl)
		{
			this.baseUrl = baseUrl;
		}

		public UrlBuilder addParameter(@NonNull String name, @NonNull String value)
		{
			parameters.add(Pair.of(name, value));
			return this;
		}

		public String build()
		{
			StringBuilder url = new StringBuilder(baseUrl);
			// With no parameters the base URL is returned unchanged, without a trailing "?".
			if (parameters.isEmpty())
				return url.toString();

			Pair<String, String> firstParameter = parameters.get(0);
			url.append("?").append(formatParameter(firstParameter));

			StreamSupport.stream(parameters)
					.skip(1)
					.map(this::formatParameter)
					.map(it -> "&" + it)
					.forEach(url::append);

			return url.toString();
		}

		private String formatParameter(@NonNull Pair<String, String> p)
		{
			return p.first + "=" + p.second;
		}
	}
	// ~utils
}
