/*
 * Header row for the failed-downloads section, with a fixed negative item id and its own view
 * type; everything else comes from DownloadsHeaderChunk.
 */
package com.evderio.ebookreader.getbooks.models;

import com.evderio.ebookreader.R;

public class DownloadsErrorHeaderChunk extends DownloadsHeaderChunk {

    private static final Integer errorId = -3;

    public DownloadsErrorHeaderChunk(String title) {
        super(title);
    }

    @Override
    public long getItemId(int position) {
        return errorId;
    }

    @Override
    public int getItemViewType(int position) {
        return R.id.viewholder_downloads_errors_header;
    }

}
