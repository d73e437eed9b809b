/*
 * Builds Retrofit service proxies for the sync server. createService picks an OkHttp builder, sets
 * timeouts and a network interceptor, then binds Gson conversion and RxJava adapters to a base URL
 * that a feature flag chooses.
 */
package com.evderio.ebookreader.sync;

import com.evderio.ebookreader.clouds.ebookscom.EbooksComUrls;
import com.evderio.ebookreader.dev.FeatureFlags;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.schedulers.Schedulers;

public class ServiceGenerator {

   /**
    * Resolved once, when the class loads. The dev-server flag picks one of two hosts, and
    * EbooksComUrls.resolve is applied to the chosen one.
    */
   public static final String baseUrl = EbooksComUrls.resolve(FeatureFlags.Sync.useDevSyncServer ? "http://192.168.1.201:8081/" : "https://api.example:28394/");

   public static <S> S createService(Class<S> serviceClass) {
      // With the autoSync flag set, the builder comes from UnsafeOkHttpClient and uses the
      // platform's default certificate and hostname checks; otherwise a plain builder is used.
      OkHttpClient.Builder clientBuilder = FeatureFlags.Sync.autoSync ?
            UnsafeOkHttpClient.createDefaultTrustClient() : new OkHttpClient.Builder();
      clientBuilder.readTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .addNetworkInterceptor(ServiceGenerator::intercept);
      // Each call makes a new client and Retrofit instance. Calls are subscribed on the io
      // scheduler, and bodies go through Gson.
      return new Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io()))
            .client(clientBuilder.build())
            .build()
            .create(serviceClass);
   }

   // Pass-through interceptor: forwards the request unchanged
   private static Response intercept(Interceptor.Chain chain) throws IOException {
      return chain.proceed(chain.request());
   }
}
