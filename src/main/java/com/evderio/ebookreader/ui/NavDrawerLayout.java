/*
 * Extends the drawer layout so that its touch handling can be turned off while the drawer is
 * closed. A lock flag starts from a feature flag. A drawer listener clears the flag when the
 * drawer opens and reloads it from the feature flag when the drawer closes. Both touch entry
 * points check the flag before handing the event to the parent.
 */
package com.evderio.ebookreader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.evderio.ebookreader.dev.FeatureFlags;

public class NavDrawerLayout extends DrawerLayout {

    /**
     * The feature flag is read again on each close, so a changed value applies from the next
     * close.
     */
    private boolean navTouchLocked = FeatureFlags.Controls.drawerTouchLocked;

    public NavDrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        registerDrawerListener();
    }

    public NavDrawerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        registerDrawerListener();
    }

    private void registerDrawerListener() {
        this.addDrawerListener(new DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(
                    @NonNull
                            View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(
                    @NonNull
                            View drawerView) {
                navTouchLocked = false;
            }

            @Override
            public void onDrawerClosed(
                    @NonNull
                            View drawerView) {
                navTouchLocked = FeatureFlags.Controls.drawerTouchLocked;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When locked, this returns false without calling the parent, so no drag is tracked. Once
        // the drawer is open the flag is false, so gestures that close it work.
        return !navTouchLocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !navTouchLocked && super.onTouchEvent(ev);
    }
}
