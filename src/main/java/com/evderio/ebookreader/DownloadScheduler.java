package com.evderio.ebookreader;

import android.content.Context;

import java.util.List;

/**
 * Items and series are passed as string lists, not numeric ids.
 */
public interface DownloadScheduler {
  void scheduleDownloads(Context context, List<String> idsOfItems);

  void scheduleBookDownloads(Context context, long cloudId, List<String> series);
}
