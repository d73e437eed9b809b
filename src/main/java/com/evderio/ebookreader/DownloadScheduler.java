/*
 * Contract for scheduling or cancelling downloads of a list of string nodes for a cloud user.
 */
package com.evderio.ebookreader;

import android.content.Context;

import java.util.List;

public interface DownloadScheduler {
  void cancel(Context context, List<String> nodes);

  void schedule(Context context, long cloudUserId, List<String> nodes);
}
