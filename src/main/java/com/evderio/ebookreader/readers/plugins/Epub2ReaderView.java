/*
 * Keeps page views only for the current page and its neighbours, in a sparse array keyed by page
 * index. navigateTo compares the target with the subclass's current index. On a change it calls
 * setSpine, loadWindow and onPageChanging in that order. It then always requests layout and calls
 * onNavigated. loadWindow recycles pages that fall outside the window into a small queue of weak
 * references, and createView drains that queue to hand a reusable view to the adapter.
 */
package com.evderio.ebookreader.readers.plugins;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.evderio.ebookreader.readers.Logs;
import com.evderio.ebookreader.utils.SparseArrayUtils;

import java.lang.ref.WeakReference;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

import java8.util.Optional;
import java8.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

public abstract class Epub2ReaderView<CV extends View & ReaderChildView, A extends ReaderAdapter<CV>> extends ViewGroup {

    /**
     * Maps page index to its attached child view; loadWindow keeps only keys within one page of
     * the current page.
     */
    private SparseArray<CV> views = new SparseArray<>(6);
    /**
     * Holds at most three detached views, and offer drops any beyond that; the weak references let
     * queued views be garbage collected.
     */
    private Queue<WeakReference<CV>> recycledViews = new ArrayBlockingQueue<>(3);


    protected abstract A getAdapter();

    protected abstract int getScreenOrientation();

    protected abstract void onSamePageNavigated(int index);

    protected abstract void onPageChanging(int index);

    protected abstract void setSpine(int index);

    protected abstract void onNavigated(int index);


    public Stream<Pair<Integer, CV>> streamViews() {
        return SparseArrayUtils.stream(views);
    }

    public Optional<CV> findView(int index) {
        return Optional.ofNullable(views == null ? null : views.get(index));
    }

    protected CV createView(int index) {
        if (index == -1) {
            return null;
        }

        View view = null;

        // Skips queued references whose view was already collected; if none survives, the adapter
        // receives null.
        while (view == null && recycledViews.isEmpty() == false) {
            view = recycledViews.poll().get();
        }

        view = getAdapter().createView(index, view, this);
        return (CV) view;
    }

    protected void navigateTo(int page) {
        Logs.readerLog.debugFormat("RV.navigateTo() [index: %d]", page);

        // The same page skips the reload and only triggers onSamePageNavigated.
        int currentPage = getCurrentChildIndex();
        if (page != currentPage) {
            setSpine(page);
            loadWindow(page);
            onPageChanging(page);
        } else {
            onSamePageNavigated(page);
        }

        requestLayout();
        onNavigated(page);
    }

    protected void onPageVisible(int index, CV view) {
    }

    protected void onPageCreated(int index, CV view) {
    }

    protected abstract int getCurrentChildIndex();

    protected void recycleView(int index) {
        View view = views.get(index);
        // Removed from the map first, so the window stops counting this page even when the view is
        // not attached.
        views.delete(index);

        if (view != null && indexOfChild(view) != -1) {
            removeViewInLayout(view);
            view.layout(0, 0, 0, 0);
            // TODO: check if this is necessary and whether it actually frees up lots of memory
            ((CV) view).clear();
            recycledViews.offer(new WeakReference<>((CV) view));
        }
    }

    protected void loadWindow(int bookPage) {
        // The window is the page and its neighbours, clamped to the book: with 5 pages, page 0
        // gives 0..1 and page 4 gives 3..4.
        int prevPage = Math.max(bookPage - 1, 0);

        int endIndex = getAdapter().getCount() - 1;
        int nextPage = Math.min(bookPage + 1, endIndex);

        // clean the space for new views
        int viewsLength = views.size();
        int index = 0;
        // After recycleView deletes a key, the next key shifts into the same position, so index
        // stays put and only the length shrinks.
        while (index < viewsLength) {
            int keyIndex = this.views.keyAt(index);
            if (prevPage <= keyIndex && keyIndex <= nextPage) {
                index++;
            } else {
                recycleView(keyIndex);
                viewsLength--;
            }
        }

        // Only missing pages are built and passed to onPageCreated; every page in the window, new
        // or kept, goes to onPageVisible.
        for (int page = prevPage; page <= nextPage; page++) {
            View view = this.views.get(page);
            if (view == null) {
                view = createView(page);
                view.setVisibility(View.VISIBLE);
                onPageCreated(page, (CV) view);
                this.views.append(page, (CV) view);
            }

            onPageVisible(page, (CV) view);
        }
    }

    @Override
    public void setImportantForAccessibility(int accessibility) {
        // Forwards the flag to each page view in the window rather than to this group itself.
        for (int index = 0; index < views.size(); index++) {
            View child = this.views.valueAt(index);
            if (child != null) {
                ((CV) child).setImportantForAccessibility(accessibility);
            }
        }
    }

    public Epub2ReaderView(Context context) {
        super(context);
    }

    public Epub2ReaderView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public Epub2ReaderView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

}
