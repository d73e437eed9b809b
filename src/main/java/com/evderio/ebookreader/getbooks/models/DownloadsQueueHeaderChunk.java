/*
 * Header row for the queued-downloads section, with a fixed negative item id and its own view
 * type; all other behaviour comes from DownloadsHeaderChunk.
 */
package com.evderio.ebookreader.getbooks.models;

import com.evderio.ebookreader.R;

public class DownloadsQueueHeaderChunk extends DownloadsHeaderChunk {
    private static final Integer queueId = -4;

    public DownloadsQueueHeaderChunk(String title) {
        super(title);
    }

    @Override
    public long getItemId(int position) {
        return queueId;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.viewholder_downloads_queue_header;
    }

}
