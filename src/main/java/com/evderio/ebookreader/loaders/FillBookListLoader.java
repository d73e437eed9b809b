/*
 * Turns each row of a cursor it is given into an EBook on a background thread and delivers the
 * list to the loader's owner. loadInBackground reads the rows, deliverResult caches the list in
 * mData and forwards it only while started, onStartLoading redelivers the cached list and decides
 * whether to read again, and onReset drops the cache. The cursor is owned by the caller and is
 * never closed here.
 */
package com.evderio.ebookreader.loaders;

import android.content.Context;
import android.database.Cursor;
import androidx.loader.content.AsyncTaskLoader;

import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.SQLiteLibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * The books of the bookshelf cursor for the list mode, one book a row.
 */
public class FillBookListLoader extends AsyncTaskLoader<List<EBook>> {

    private Cursor mCursor;
    private List<EBook> mData;

    public FillBookListLoader(Context context, Cursor cursor) {
        super(context);
        this.mCursor = cursor;
    }

    @Override
    public List<EBook> loadInBackground() {
        List<EBook> list = new ArrayList<EBook>();
        try {
            // A null or empty cursor fails this test, so an empty list is delivered.
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    list.add(SQLiteLibrary.createEBook(mCursor));
                } while (mCursor.moveToNext());
            }
        } catch (Exception e) {
            // the rows read so far are delivered
            e.printStackTrace();
        }
        return list;
    }

    @Override
    public void deliverResult(List<EBook> data) {
        // A result finishing after reset is discarded and not cached.
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // The cached list is shown at once; a new read runs only when content changed while
        // stopped or nothing has been loaded yet.
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // A running load is cancelled before the cache is cleared, so it cannot refill mData.
        onStopLoading();
        mData = null;
    }
}
