package com.evderio.ebookreader.readers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evderio.ebookreader.R;
import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.readers.listeners.AppStateListener;
import com.evderio.ebookreader.readers.ui.ReaderActivity;
import com.evderio.ebookreader.ui.MainActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Test
    public void aCorruptBookEndsTheReaderAndTheShelfOffersItsChoices() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "broken.pdf");
        FileUtils.writeStringToFile(file, "not a PDF at all", "UTF-8");
        Book book = ReaderTestBooks.addBook(file);
        ActivityController<MainActivity> main = ReaderTestBooks.startMain();
        ActivityController<ReaderActivity> reader = ReaderTestBooks.openFromShelf(main, book.id);
        ReaderTestBooks.await(() -> reader.get().isFinishing());

        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(reader.get()).getResultCode());
        Intent result = shadowOf(reader.get()).getResultIntent();
        assertEquals(AppStateListener.FailReason.BOOK_IS_CORRUPT, EbookStateListener.getState(result));
        assertEquals(book.id, EbookStateListener.getBookId(result));

        shadowOf(main.get()).receiveResult(reader.get().getIntent(), Activity.RESULT_FIRST_USER, result);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(main.get().getString(R.string.corrupted_book_dialog_action_remove_from_bookshelf),
                dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals(main.get().getString(R.string.corrupted_book_dialog_action_cancel),
                dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
    }
}
