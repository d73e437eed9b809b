/*
 * Supplies one EpubHtmlPageView per spine HTML page of the EpubBook given to setEpubBook; until a
 * book is set it reports zero items and is empty. The standard getView is not supported, so
 * callers use the five-argument overload. On a null convertView, that overload builds a page view
 * around a prepaginated or reflowable web view, chosen by the book's isFormatted flag and sized to
 * the parent's current dimensions. It then points the view at the page url and anchor, sets the
 * scripts and records the spine index.
 */
package biz.valnonix.epub3reader.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import biz.valnonix.epub3reader.epub.model.EpubBook;
import biz.valnonix.epub3reader.v2.views.AbstractEpub3WebView;
import biz.valnonix.epub3reader.v2.views.EpubHtmlPageView;
import biz.valnonix.epub3reader.v2.views.PrepaginatedEpub3WebView;
import biz.valnonix.epub3reader.v2.views.ReflowableEpub3WebView;
import biz.valnonix.epubview.EpubBookBehaivor;

public class EpubAdapter3 extends BaseAdapter {
    private EpubBook mEpubBook;
    private Context mContext;

    public EpubAdapter3(Context context) {
        super();
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mEpubBook != null ? mEpubBook.epubBookHtmlPageInfos.size() : 0;
    }

    @Override
    public String getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        // Empty only when no book is set; a set book with zero pages still reports non-empty here,
        // while getCount returns 0.
        return mEpubBook == null;
    }

    @Override
    public EpubHtmlPageView getView(int position, View convertView, ViewGroup parent) {
        // The framework-style entry point always throws; views come only from the overload that
        // takes an EpubBookBehaivor and an anchor.
        throw new UnsupportedOperationException();
    }

    public EpubHtmlPageView getView(
            int position,
            EpubHtmlPageView convertView,
            final ViewGroup parent,
            EpubBookBehaivor epubBookBehaivor,
            String anchor) {

        int parentWidth;
        int parentHeight;

        // Only newly built views read the parent's width and height; a recycled view keeps the web
        // view type and size it was created with.
        if (convertView == null) {
            convertView = new EpubHtmlPageView(mContext);
            AbstractEpub3WebView abstractEpub3WebView;

            if (mEpubBook.isFormatted) {
                abstractEpub3WebView = new PrepaginatedEpub3WebView(mContext);
            } else {
                abstractEpub3WebView = new ReflowableEpub3WebView(mContext);
            }

            parentWidth = parent.getWidth();
            parentHeight = parent.getHeight();

            abstractEpub3WebView.setParentWidth(parentWidth);
            abstractEpub3WebView.setParentHeight(parentHeight);

            convertView.setBaseEpub3WebView(abstractEpub3WebView);
        }
        
        // Runs for new and recycled views alike, so mEpubBook must be set and position must lie in
        // 0..getCount()-1.
        convertView.setUrl(mEpubBook.epubBookHtmlPageInfos.get(position).url, anchor);
        convertView.setScripts(epubBookBehaivor.getScripts());
        convertView.setSpineIndex(position);
        return convertView;
    }

    /**
     * @return the mEpubBook
     */
    public EpubBook getEpubBook() {
        return mEpubBook;
    }

    /**
     * @param mEpubBook the mEpubBook to set
     */
    public void setEpubBook(EpubBook mEpubBook) {
        this.mEpubBook = mEpubBook;
    }
}
