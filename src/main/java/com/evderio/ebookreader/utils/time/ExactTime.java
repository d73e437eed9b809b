/*
 * Returns the current time in milliseconds, corrected by an NTP offset, as an RxJava Single. A
 * successful server query stores the local sync time and the offset in static fields shared by all
 * callers. Later calls within the interval add the stored offset to the local clock instead of
 * querying again.
 */
package com.evderio.ebookreader.utils.time;

import android.os.SystemClock;

import java.util.Date;

import java8.util.Optional;

import rx.Single;

public class ExactTime {

  /**
   * Stays 0 until the first successful sync, so the first call with the hourly interval queries
   * the server.
   */
  private static long lastSyncMillis;
  private static long ntpOffset;

  public static Single<Date> getExactDate() {
    return getExactTimeMillis().map(Date::new);
  }

  public static Single<Long> getExactTimeMillis() {
    return fetchExactTime(3600000, getNtpServer(), 3000);
  }

  /**
   * The system property "ebookreader.ntp" (host:port) names another NTP server; pool.ntp.org is
   * the default.
   */
  private static String getNtpServer() {
    return System.getProperty("ebookreader.ntp", "pool.ntp.org");
  }

  public static Single<Long> fetchExactTime(
    final int timeRegular,
    final String ntpServerHostAddress,
    final int ntpTimeOut
  ) {
    // Math.abs also triggers a new query when the local clock has moved back by the interval or
    // more. For example, offset 500 at local time 1,010,000 gives 1,010,500.
    return Math.abs(System.currentTimeMillis() - ExactTime.lastSyncMillis) < timeRegular
      ? Single.just(System.currentTimeMillis() + ntpOffset)
      : Single.defer(() -> ExactTime.fetchFromServer(ntpServerHostAddress, ntpTimeOut));
  }

  private static Long recordSyncTime(Long syncTime) {
    ExactTime.lastSyncMillis = System.currentTimeMillis();
    // The offset is NTP time minus local time at sync, so NTP 1,000,500 read at local 1,000,000
    // stores 500.
    ExactTime.ntpOffset = syncTime - ExactTime.lastSyncMillis;
    return syncTime;
  }

  private static Single fetchFromServer(final String ntpServerHostAddress, final int ntpTimeOut) throws Exception {
    // If the query fails, the plain local time is returned and nothing is recorded, so the next
    // call queries again.
    return Single.just(
      queryNtpTime(ntpServerHostAddress, ntpTimeOut)
        .map(ExactTime::recordSyncTime)
        .orElseGet(System::currentTimeMillis)
    );
  }

  private static Optional<Long> queryNtpTime(final String ntpServerHostAddress, final int ntpTimeOut) {
    final SntpClient client = new SntpClient();
    if (client.requestTime(ntpServerHostAddress, ntpTimeOut)) {
      // Advances the NTP reading by the SystemClock.elapsedRealtime ticks since the client's
      // reference value.
      return Optional.of(client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference());
    }
    return Optional.empty();
  }

  private ExactTime() {
  }
}
