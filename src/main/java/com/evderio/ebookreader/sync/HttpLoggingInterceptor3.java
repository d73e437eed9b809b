/*
 * Logs each OkHttp request and response through a Logger, with the detail set by the level: NONE
 * passes the request straight on, BASIC logs start and status lines with timing, HEADERS adds
 * headers and end markers, and BODY adds bodies. A timestamp line precedes each logged exchange.
 * When the response body is logged it is read fully into memory, and a copy is put on the response
 * that is returned, so callers still get the bytes.
 */
package com.evderio.ebookreader.sync;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class HttpLoggingInterceptor3 implements Interceptor {

    /**
     * SimpleDateFormat is not thread-safe, so every use is synchronized on it; the pattern's
     * leading newlines separate exchanges in the log.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("\n\nyyyy-MM-dd HH:mm:ss.SSS\n", Locale.ENGLISH);
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    /**
     * Volatile and read once per call into a local, so one exchange uses the same level
     * throughout.
     */
    private volatile Level level = Level.NONE;

    private Logger logger;

    private static String protocolName(Protocol protocol) {
        // Any protocol other than HTTP/1.0 is shown as HTTP/1.1.
        return protocol == Protocol.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1";
    }

    private static String requestPath(HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();

        if (query != null)
            return path + "?" + query;

        return path;
    }

    @Override
    @NonNull
    public Response intercept(Chain chain) throws IOException {

        Level level = this.level;
        Request request = chain.request();

        if (level == Level.NONE) return chain.proceed(request);

        // Asks for an unencoded response, so a logged body is not compressed bytes.
        request = request.newBuilder().header("Accept-Encoding", "identity").build();

        boolean logBody = level == Level.BODY;

        // Levels build on each other: BODY also logs headers.
        boolean logHeaders = logBody || level == Level.HEADERS;

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        String timestamp;
        synchronized (dateFormat) {
            timestamp = dateFormat.format(new Date());
        }
        logger.log(timestamp);

        Connection connection = chain.connection();
        // Without a connection, HTTP/1.1 is assumed for the start line.
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        String requestStartMessage = "--> " + request.method() + ' ' + requestPath(request.url()) + ' ' + protocolName(protocol);

        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }

        logger.log(requestStartMessage);

        if (logHeaders) {
            Headers headers = request.headers();

            for (int i = 0, count = headers.size(); i < count; i++) {
                logger.log(headers.name(i) + ": " + headers.value(i));
            }

            if (logBody && hasRequestBody) {

                Buffer buffer = new Buffer();
                // The body is written into a separate buffer for logging; proceed still sends the
                // request's own body.
                requestBody.writeTo(buffer);

                Charset charset = UTF8;
                MediaType contentType = requestBody.contentType();

                if (contentType != null) {
                    // The content type's charset is used, with UTF-8 as the fallback.
                    charset = contentType.charset(UTF8);
                }

                logger.log("");
                logger.log(buffer.readString(charset));

            }

            String requestEndMessage = "--> END " + request.method();

            if (logBody && hasRequestBody)
                requestEndMessage += " (" + requestBody.contentLength() + "-byte body)";

            logger.log(requestEndMessage);
        }

        long startNs = System.nanoTime();
        Response response = chain.proceed(request);
        // The time covers the rest of the chain, including the network, but not the logging that
        // follows.
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);
        ResponseBody responseBody = response.body();

        logger.log(
                "<-- " + protocolName(response.protocol()) + ' ' + response.code()
                        + ' ' + response.message() + " (" + tookMs + "ms"
                        + (!logHeaders ? ", " + responseBody.contentLength() + "-byte body" : "") + ')');

        if (logHeaders) {

            Headers headers = response.headers();

            for (int i = 0, count = headers.size(); i < count; i++) {
                logger.log(headers.name(i) + ": " + headers.value(i));
            }

            if (logBody) {

                Buffer buffer = new Buffer();
                BufferedSource source = responseBody.source();

                source.readAll(buffer);

                Charset charset = UTF8;
                MediaType contentType = responseBody.contentType();

                if (contentType != null) {
                    charset = contentType.charset(charset);
                }

                // A zero or unknown (negative) length skips printing, though the read bytes are
                // still passed on below.
                if (responseBody.contentLength() > 0) {
                    logger.log("");
                    logger.log(buffer.clone().readString(charset));
                }

                // The original body has been consumed, so hand on a copy of the read bytes.
                response = response.newBuilder().body(ResponseBody.create(contentType, responseBody.contentLength(), buffer)).build();
            }

            String responseEndMessage = "<-- END HTTP";

            if (logBody)
                responseEndMessage += " (" + responseBody.contentLength() + "-byte body)";

            logger.log(responseEndMessage);
        }

        return response;
    }

    public enum Level {
        NONE,
        BASIC,
        HEADERS,
        BODY
    }

    public interface Logger {

        void log(String message);

    }
}
