/*
 * Builds an OkHttp client builder whose TLS uses the platform's default X509 trust manager and
 * whose host names go through the platform's default verifier. createDefaultTrustClient finds that
 * trust manager, wraps it in an SSLContext and hands both to the builder.
 */
package com.evderio.ebookreader.sync;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class UnsafeOkHttpClient {

   public static OkHttpClient.Builder createDefaultTrustClient() {

      try {
         // Use the platform's default trust manager to validate certificate chains
         final TrustManagerFactory trustManagerFactory =
               TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null KeyStore makes the factory load the platform's default certificate store.
         trustManagerFactory.init((KeyStore) null);
         final X509TrustManager trustManager = findX509TrustManager(trustManagerFactory.getTrustManagers());

         // No key managers are given, so no client certificate is offered.
         final SSLContext sslContext = SSLContext.getInstance("SSL");
         sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
         // Create an ssl socket factory with the default trust manager
         final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         // The trust manager is passed along with the factory so OkHttp can check certificate
         // chains with it.
         builder.sslSocketFactory(sslSocketFactory, trustManager);
         builder.hostnameVerifier((hostname, session) -> verifyHostname(hostname, session));

         return builder;

      } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
         // Setup failures become unchecked exceptions, so they surface from
         // ServiceGenerator.createService.
         throw new RuntimeException(e);
      }
   }

   private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
      // The first X509 manager found is returned, since a factory may also list other kinds.
      for (TrustManager trustManager : trustManagers) {
         if (trustManager instanceof X509TrustManager) {
            return (X509TrustManager) trustManager;
         }
      }
      throw new IllegalStateException("No X509TrustManager available");
   }

   // Verifies the host name with the platform's default verifier
   private static boolean verifyHostname(String hostname, SSLSession session) {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
   }
}
