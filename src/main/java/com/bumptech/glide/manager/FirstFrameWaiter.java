/*
 * Runs HardwareConfigState.b().h() after the first draw seen on a tracked activity's window, then
 * stops taking new activities. Each call to a adds the activity to set a and puts a draw listener
 * on its decor view. On a draw, the listener passes a Runnable to Util.w. That Runnable sets flag
 * b, removes its own listener and empties the set.
 */
package com.bumptech.glide.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

@RequiresApi
final class FirstFrameWaiter implements FrameWaiter {
    /**
     * Backed by a WeakHashMap, so holding an activity here does not keep it from being collected.
     * Adding one already held returns false.
     */
    final Set<Activity> a = Collections.newSetFromMap(new WeakHashMap<>());
    volatile boolean b;

    static void b(View view, ViewTreeObserver.OnDrawListener onDrawListener) {
        view.getViewTreeObserver().removeOnDrawListener(onDrawListener);
    }

    @Override
    public void a(Activity activity) {
        // Skips the activity if a first draw was already handled or the activity is already held.
        if (this.b || !this.a.add(activity)) {
            return;
        }
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                // Captured here because inside the Runnable below, this would mean the Runnable,
                // not the listener.
                final ViewTreeObserver.OnDrawListener onDrawListener = this;
                Util.w(new Runnable() {
                    @Override
                    public void run() {
                        HardwareConfigState.b().h();
                        FirstFrameWaiter.this.b = true;
                        // Removes only this decor view's listener; listeners added for other
                        // activities stay in place.
                        FirstFrameWaiter.b(decorView, onDrawListener);
                        FirstFrameWaiter.this.a.clear();
                    }
                });
            }
        });
    }
}
