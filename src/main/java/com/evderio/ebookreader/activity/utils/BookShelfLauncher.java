/*
 * Starts the bookshelf screen, optionally with a request in the intent extras: a book id to open,
 * an error type to report, or a redownload flag, each under its own string key. Every start
 * variant goes through start(Context, Bundle), which copies extras only when a bundle is given.
 * setResult builds the same kind of intent as a result carrier, and requestToCloseReader keeps its
 * flag in shared preferences instead of an intent.
 */
package com.evderio.ebookreader.activity.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;

import com.evderio.ebookreader.activity.BookshelfActivity;
import com.cyneren.ebooks.ebookreader.utils.ErrorMsgManager;

/**
 * Helper to launch Book Shelf activity
 *
 */
public class BookShelfLauncher {
    public static final String REQUEST_TO_OPEN_READER = "REQUEST_TO_OPEN_READER";
    public static void start(Context context, Bundle extras){
        Intent intent = new Intent(context,BookshelfActivity.class);
        if(extras!=null){
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }


    public static void startAndShowReader(Context context,long bookId){
        Bundle extras = new Bundle();
        // The id travels as a string, so 42 becomes "42", and whoever reads this extra must parse
        // it back.
        extras.putString("REQUEST_BOOK_ID",String.valueOf(bookId));
        start(context,extras);
    }
    public static void startAndShowError(Context context,ErrorMsgManager.ErrorType errorCode){
        Bundle extras=new Bundle();
        extras.putSerializable("REQUEST_BOOK_ERROR", errorCode);
        start(context, extras);
    }
    public static void startAndRedownloadBook(Context context) {
        Bundle extras = new Bundle();
        extras.putSerializable("REQUEST_REDOWNLOAD", true);
        start(context, extras);
    }
    public static void start(Context context){
        start(context, null);
    }

    public static void setResult(FragmentActivity context, int resultCode, Bundle bundle) {
        Intent intent = new Intent(context,BookshelfActivity.class);
        if(bundle!=null){
            intent.putExtras(bundle);
        }
        context.setResult(resultCode, intent);
    }

    public static void requestToCloseReader(Context context, boolean open) {
        SharedPreferences prefs = context.getSharedPreferences("Already Run",
                                                               Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(REQUEST_TO_OPEN_READER, open);
        // commit writes synchronously, so the flag is stored before this method returns.
        editor.commit();
    }
}
