package com.evderio.ebookreader.getbooks.usecases;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComCommands;
import com.evderio.ebookreader.getbooks.loader.BookLoaderModel;
import com.evderio.ebookreader.utils.UtilsNetwork;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.schedulers.Schedulers;

/**
 * Asks the server for a book's download URL and turns the JSON reply into a BookLoaderModel.
 */
public class BookHttpLoaderWrapper {
    /**
     * Build request for book loading.
     * @param url the url of book.
     * @return {@link okhttp3.Request}
     */
    private Request buildRequest(String url) {
        return new Request.Builder().url(url).build();
    }

    /**
     * Generate {@link BookLoaderModel} from the response body.
     * @param response {@link okhttp3.Response}
     * @return {@link BookLoaderModel}, or null if the body cannot be read or parsed
     */
    private BookLoaderModel parseResponse(Response response) {
        BookLoaderModel model;

        try {
            String body = response.body().string();
            JSONObject json = new JSONObject(body);

            // "success" is required, and without it the method returns null. Missing "url",
            // "message" and "error_code" fall back to empty strings.
            boolean isSuccess = json.getBoolean("success");
            String downloadUrl = json.optString("url");
            String errorMessage = json.optString("message");
            String errorCode = json.optString("error_code");

            response.body().close();

            model = new BookLoaderModel(isSuccess, downloadUrl, errorMessage, errorCode);
        } catch (JSONException | IOException e) {
            // Failures to read or parse the reply are logged and reported as a null model rather
            // than as an error.
            e.printStackTrace();

            model = null;
        }

        return model;
    }

    /**
     * Get book url.
     * @param url the request url.
     * @return {@link Observable}
     */
    public Observable<BookLoaderModel> fetchBook(String url) {
        final Request request = buildRequest(url);
        final BookHttpLoaderWrapper that = this;

        return UtilsNetwork.executeAsync(EbooksComCommands.createClient(false, true,
            new ArrayList<>()).newCall(request))
            .subscribeOn(Schedulers.io())
            .map(that::parseResponse)
            .toObservable();
    }
}
