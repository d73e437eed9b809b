package com.evderio.ebookreader.readers.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evderio.ebookreader.db.models.Book;
import com.evderio.ebookreader.readers.ReaderTestBooks;
import com.evderio.ebookreader.readers.base.R;
import com.evderio.ebookreader.readers.pdf.views.PdfReaderView;
import com.evderio.ebookreader.readers.ui.ReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReaderTest {

    private static PdfFragment open(String name) throws Exception {
        Book book = ReaderTestBooks.addBook(ReaderTestBooks.writePdf(name));
        ActivityController<ReaderActivity> reader = ReaderTestBooks.openFromShelf(ReaderTestBooks.startMain(), book.id);
        PdfFragment fragment = (PdfFragment) reader.get().getReaderController().reader;
        ReaderTestBooks.await(fragment::supportsSearch);
        return fragment;
    }

    private static int darkPixels(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        int dark = 0;
        for (int pixel : pixels) {
            if ((pixel & 0xff) < 0x40) {
                dark++;
            }
        }
        return dark;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void opensShowsFirstPageTurnsPagesAndZooms() throws Exception {
        PdfFragment fragment = open("sample.pdf");
        PdfReaderView view = fragment.getReadingView();
        assertEquals(0, view.getDisplayedViewIndex());
        ReaderTestBooks.await(() -> darkPixels(view) > 50);
        tap(view, view.getWidth() * 0.9f, view.getHeight() / 2f);
        ReaderTestBooks.await(() -> view.getDisplayedViewIndex() == 1);
        tap(view, view.getWidth() * 0.1f, view.getHeight() / 2f);
        ReaderTestBooks.await(() -> view.getDisplayedViewIndex() == 0);
        ReaderActivity activity = (ReaderActivity) fragment.getActivity();
        TextView zoom = activity.findViewById(R.id.settings_font_size_value);
        assertEquals("100", zoom.getText().toString());
        activity.findViewById(R.id.settings_font_size_inc).performClick();
        assertEquals("150", zoom.getText().toString());
        assertEquals(1.5f, view.getScale(), 0.001f);
    }
}
