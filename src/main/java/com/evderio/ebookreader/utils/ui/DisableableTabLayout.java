/*
 * A TabLayout whose setEnabled also gates touch input, so a disabled tab bar ignores taps as well
 * as looking disabled.
 */
package com.evderio.ebookreader.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;

public class DisableableTabLayout extends TabLayout {

  private boolean touchEnabled = true;

  public DisableableTabLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean dispatchTouchEvent(@NonNull final MotionEvent ev) {
    // When disabled, the event is never dispatched to the tabs, and false reports it as unhandled.
    return this.touchEnabled && super.dispatchTouchEvent(ev);
  }

  @Override
  public void setEnabled(final boolean enabled) {
    this.touchEnabled = enabled;
    super.setEnabled(enabled);
  }
}
