/*
 * View helpers for screen position, exact measuring, progress tinting and running code after
 * layout. runWhenLaidOut keeps a global layout listener until its callback signals success.
 */
package com.evderio.ebookreader.utils;

import android.graphics.Point;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

import me.zhanghai.android.materialprogressbar.HorizontalProgressDrawable;

import rx.functions.Action0;
import rx.functions.Action2;

public class UtilsView {
    public static Point getLocationOnScreen(View view) {
        return getLocationOnScreen(view, new Point());
    }

     /**
      * Fills and returns the caller's Point, so one object can be reused across calls.
      */
     public static Point getLocationOnScreen(View view, Point out) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        out.set(location[0], location[1]);
        return out;
    }

    public static void measureView(View view, int width, int height) {
        if (view == null) {
            return;
        }

        // EXACTLY forces both sizes, in pixels, whatever the view's own layout params ask for.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
    }

    public static Point getViewLocation(View view) {
        return getLocationOnScreen(view);
    }

    public static void measureExactly(View view, int width, int height) {
        measureView(view, width, height);
    }

    public static void removeGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener l) {
        observer.removeOnGlobalLayoutListener(l);
    }

    public static void setProgressTint(SeekBar seekBar, int progressTint) {
        HorizontalProgressDrawable progressDrawable = new HorizontalProgressDrawable(seekBar.getContext());
        // Each call builds a new drawable that replaces the seek bar's progress drawable along
        // with its old styling.
        progressDrawable.setTint(progressTint);
        seekBar.setProgressDrawable(progressDrawable);
    }

    /**
     * Run onLayout only when all elements are measured, laid out and ready for interaction
     * <p>
     * onLayout is called on every global layout until it calls the 'onSuccess' callback,
     * which removes the listener.
     */
    public static void runWhenLaidOut(View target, Action2<View, Action0> onLayout) {
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                onLayout.call(target, () -> removeListener(target));
            }

            private void removeListener(View view) {
                // The observer is fetched again at removal because the one used at registration
                // can be replaced once the view is attached.
                ViewTreeObserver observer = view.getViewTreeObserver();
                // Inside removeListener, this is the anonymous listener itself, which is what lets
                // the lambda passed to onLayout unregister it.
                UtilsView.removeGlobalLayoutListener(observer, this);
            }
        });
    }
}
