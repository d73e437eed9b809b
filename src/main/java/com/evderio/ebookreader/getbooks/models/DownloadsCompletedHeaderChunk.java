/*
 * Header row for the completed-downloads section, with a fixed negative item id and its own view
 * type; title, count and visibility come from DownloadsHeaderChunk.
 */
package com.evderio.ebookreader.getbooks.models;

import com.evderio.ebookreader.R;

public class DownloadsCompletedHeaderChunk extends DownloadsHeaderChunk {

    private static final Integer completedId = -2;

    public DownloadsCompletedHeaderChunk(String title) {
        super(title);
    }

    @Override
    public long getItemId(int position) {
        return completedId;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.viewholder_downloads_completed_header;
    }
}
