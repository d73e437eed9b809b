package com.evderio.ebookreader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.CookieManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java8.util.Optional;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import rx.Single;
import rx.SingleSubscriber;

public class UtilsNetwork {
    /**
     * Each subscription enqueues the same Call. OkHttp runs a Call only once, so subscribe once
     * per Call.
     */
    public static Single<Response> executeAsync(Call call) {
        return Single.create(subscriber -> UtilsNetwork.enqueueCall(call, subscriber));
    }

    /**
     * The platform reports null for the active network info when no network is active.
     */
    public static Optional<NetworkInfo> getActiveNetworkInfo2(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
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
        // Splits on ';' and then at the first '=' of each entry, so a value keeps any later '='.
        // Example: "a=1; b=x=y" gives (a, 1) and (b, x=y).
        for (String cookieString : cookies.split(";")) {
            cookieString = cookieString.trim();

            int indexOfSeparator = cookieString.indexOf('=');
            String name = cookieString.substring(0, indexOfSeparator);
            String value = cookieString.substring(indexOfSeparator + 1);

            result.add(Pair.create(name, value));
        }

        return result;
    }

    /**
     * False when no network is active, or when the active one is not an available, connected
     * mobile network.
     */
    public static boolean isMobileConnected(Context context) {
        Optional<NetworkInfo> activeNetwork = UtilsNetwork.getActiveNetworkInfo2(context);
        return activeNetwork
            .map(UtilsNetwork::isMobileNetwork)
            .orElse(false);
    }

    /**
     * False when no network is active, or when the active one is not an available, connected Wi-Fi
     * network.
     */
    public static boolean isWifiConnected(Context context) {
        Optional<NetworkInfo> activeNetwork = UtilsNetwork.getActiveNetworkInfo2(context);
        return activeNetwork
            .map(UtilsNetwork::isWifiNetwork)
            .orElse(false);
    }

    /**
     * The response reaches the subscriber unclosed, so the subscriber is responsible for closing
     * its body.
     */
    private static void enqueueCall(Call call, SingleSubscriber subscriber) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                subscriber.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                subscriber.onSuccess(response);
            }
        });
    }

    private static Boolean isMobileNetwork(NetworkInfo activ) {
        return activ.isAvailable() && activ.isConnected() && activ.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    private static Boolean isWifiNetwork(NetworkInfo activ) {
        return activ.isAvailable() && activ.isConnected() && activ.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
