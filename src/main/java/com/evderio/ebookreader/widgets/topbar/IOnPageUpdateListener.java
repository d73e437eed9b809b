/*
 * Callbacks that report whether the next and previous page can be reached, plus the stages of
 * highlight mode.
 */
package com.evderio.ebookreader.widgets.topbar;

public interface IOnPageUpdateListener {
    void onPageUpdate(boolean canChangeNext,boolean canChangePrevious);
    void onStartHighLightMode();
    void onStartHighlightFromLongPress();
    public void onHighlightMove();
    public void onHighlightModeLeave();
    void onHighlightSingleTap();
}
