/*
 * Holds the books for one shelf row and builds such rows from a database cursor.
 * createListFromCursor reads rows in order and starts a new shelf after every three books, so only
 * the last shelf can hold fewer. getHolderID returns 0 for every shelf.
 */
package com.evderio.ebookreader.holders;

import android.database.Cursor;

import biz.valnonix.framework.adapters.holderadapter.IHolderSource;

import com.evderio.ebookreader.library.EBook;
import com.evderio.ebookreader.library.SQLiteLibrary;

import java.util.ArrayList;
import java.util.List;

public class BookShelfObject implements IHolderSource {
    private List<EBook> mBookList;

    public BookShelfObject() {
        mBookList = new ArrayList<EBook>();
    }

    // Groups the cursor rows into shelves of up to three books each.
    public static List<BookShelfObject> createListFromCursor(Cursor cursor) {
        // A null cursor yields null, while an empty cursor yields an empty list.
        List<BookShelfObject> result = null;
        if (cursor != null) {
            result = new ArrayList<BookShelfObject>();
            try {
                // Trace with seven rows: shelves of 3, 3 and 1. The early breaks end the loop when
                // the cursor runs out mid-shelf, and the while condition steps past each shelf's
                // third book.
                if (cursor.moveToFirst()) {
                    do {
                        BookShelfObject bookShelf = new BookShelfObject();
                        result.add(bookShelf);
                        EBook book = SQLiteLibrary.createEBook(cursor);
                        bookShelf.getBookList().add(book);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        book = SQLiteLibrary.createEBook(cursor);
                        bookShelf.getBookList().add(book);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        book = SQLiteLibrary.createEBook(cursor);
                        bookShelf.getBookList().add(book);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // An exception while reading ends the loop; the shelves built so far are still
                // returned, the last possibly partial.
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int getHolderID() {
        return 0;
    }

    public List<EBook> getBookList() {
        return mBookList;
    }

    public void setBookList(List<EBook> bookList) {
        // Stores the given list itself, so later changes to it show on this shelf.
        this.mBookList = bookList;
    }
}
