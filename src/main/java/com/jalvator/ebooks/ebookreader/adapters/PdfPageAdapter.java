/*
 * Supplies page views for a PDF opened through a Decoder that the constructor creates. The page
 * count comes from the decoder's document once it holds one. Each page view is built or rebound
 * with its page number, the parent's current size and the day setting kept here. close releases
 * the document through the same decoder that every page view built here also holds.
 */
package com.jalvator.ebooks.ebookreader.adapters;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evderio.ebookreader.library.EBook;
import com.jalvator.ebooks.ebookreader.model.Decoder;
import com.jalvator.ebooks.ebookreader.widgets.PageView;
import com.jalvator.ebooks.ebookreader.widgets.PdfPageView;

import org.melrodex.droids.mupdf.codec.MuPdfDocument;

public class PdfPageAdapter extends BaseAdapter {

    private final Context mContext;
    private final Decoder mDecoder;
    private boolean mDaySettings;

    public PdfPageAdapter(Context context, EBook eBook, String password, Decoder.DecoderListener<MuPdfDocument> listener) {
        this.mContext = context;
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // that thread must have one. The book, password and listener go to the decoder along with
        // it.
        mDecoder = Decoder.getDocumentdecoder(new Handler(), eBook, mContext, password, listener);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Reports zero pages until the decoder exists and holds a document, so the list shows
        // nothing before then.
        return mDecoder != null && mDecoder.getDocument() != null ? mDecoder.getDocument().getPageCount() : 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public PageView getView(int position, View view, ViewGroup v) {
        PageView pv = null;
        // A new view takes the parent's width and height at this moment. A reused view is moved to
        // the new page and resized instead.
        if (view == null) {
            pv = new PdfPageView(mContext, position, new Point(v.getWidth(), v.getHeight()), mDecoder);
        } else {
            pv = (PageView) view;
            pv.setPage(position);
            pv.setParentSize(v.getWidth(), v.getHeight());
        }
        // The day setting is applied on every bind, so a value changed through setDaySettings
        // reaches each view the next time it is bound.
        pv.setDaySettings(mDaySettings);
        return pv;
    }

    public void close() {
        // The page views built here hold this same decoder, so they render from the document being
        // closed.
        mDecoder.closeDocument();
    }

    public void setDaySettings(boolean daySettings) {
        this.mDaySettings = daySettings;
    }

    public boolean isDaySettings() {
        return mDaySettings;
    }

    public Decoder getDecoder() {
        return mDecoder;
    }

}
