package com.evderio.ebookreader.widgets.ToggleButtonGroup;

public interface ToggleButtonGroupListener {
    /**
     * lastTagFocus is -1 when no button was checked before.
     */
    void onFocusButtonChange(int tag, int lastTagFocus);

    void onButtonClick(int tag);
}
