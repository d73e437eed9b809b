package com.evderio.ebookreader;

import android.content.Context;

import java.util.List;

/**
 * Items and series are passed as string lists, not numeric ids.
 */
public interface DownloadScheduler {
  void cancel(Context context, List<String> nodes);

  void schedule(Context context, long cloudUserId, List<String> nodes);

  default void cancelDownloads(Context context, List<String> nodes) {
    cancel(context, nodes);
  }

  default void redownload(Context context, long cloudUserId, List<String> nodes) {
    schedule(context, cloudUserId, nodes);
  }

  /**
   * Schedules the items for the current account.
   */
  default void scheduleDownloads(Context context, List<String> idsOfItems) {
    schedule(context, EbookReaderPrefs.Accounts.getAccountId(), idsOfItems);
  }

  default void scheduleBookDownloads(Context context, long cloudId, List<String> series) {
    schedule(context, cloudId, series);
  }
}
