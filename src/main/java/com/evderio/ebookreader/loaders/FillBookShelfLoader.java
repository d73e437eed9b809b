/*
 * Reads book rows from a cursor on a background thread and groups them into shelf objects of a
 * fixed size, padding the result to a minimum shelf count. The last delivered list is cached in
 * mData, so a restart redelivers it at once and reloads only when content changed or nothing is
 * cached. Lists that are replaced, reset or cancelled are passed to onReleaseResources.
 */
package com.evderio.ebookreader.loaders;

import android.content.Context;
import android.database.Cursor;
import androidx.loader.content.AsyncTaskLoader;

import com.evderio.ebookreader.holders.BookShelfObject;
import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.SQLiteLibrary;

import java.util.ArrayList;
import java.util.List;

public class FillBookShelfLoader extends AsyncTaskLoader<List<BookShelfObject>> {

    private Cursor mCursor;
    private List<BookShelfObject> mData;
    /**
     * Books per shelf. A value of 1 gives one book per shelf; with 0 or less the inner loop's stop
     * test never matches, so every row lands on one shelf.
     */
    private int mCount;

    public FillBookShelfLoader(Context context, Cursor cursor, int count) {
        super(context);
        this.mCursor = cursor;
        this.mCount = count;
    }

    @Override
    public List<BookShelfObject> loadInBackground() {
        List<BookShelfObject> list = new ArrayList<BookShelfObject>();

        try{
            if(mCursor != null){
                if(mCursor.moveToFirst()){
                    // group the books into shelves of mCount books each
                    do {
                        BookShelfObject bookShelf = new BookShelfObject();
                        list.add(bookShelf);
                        EBook book = SQLiteLibrary.createEBook(mCursor);
                        bookShelf.getBookList().add(book);
                        // With mCount 3 and 7 rows, this adds rows 2 and 3, then stops at i == 2.
                        // The outer moveToNext starts the next shelf, giving 3, 3 and 1 books plus
                        // three empty shelves.
                        for(int i = 0; i != (mCount-1) && mCursor.moveToNext(); i++){
                            book = SQLiteLibrary.createEBook(mCursor);
                            bookShelf.getBookList().add(book);
                        }
                    }while (mCursor.moveToNext());
                }
            }
        }catch (Exception e){
            // Shelves built before a failure are kept and still padded below.
            e.printStackTrace();
        }
        // always show at least 6 shelves
        while (list.size() < 6){
            list.add(new BookShelfObject());
        }
        return list;
    }

    @Override
    public void deliverResult(List<BookShelfObject> data) {
        // After a reset the result is neither cached nor delivered.
        if (isReset()) {
            onReleaseResources(data);
            return;
        }
        List<BookShelfObject> oldData = mData;
        mData = data;
        if (isStarted()){
            super.deliverResult(data);
        }
        // Redelivering the cached list from onStartLoading passes the same object, so it is not
        // released.
        if (oldData != null && oldData != data) {
            onReleaseResources(oldData);
        }
    }

    @Override
    protected void onStartLoading() {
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
        onStopLoading();
        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }
    }

    @Override
    public void onCanceled(List<BookShelfObject> data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    protected void onReleaseResources(List<BookShelfObject> data) {

    }
}
