package com.evderio.ebookreader.widgets.ToggleButtonGroup;

public interface ToggleButtonGroupListener {
    /**
     * lastTagFocuse is -1 when no button was checked before.
     */
    void onFocuseButtonChange(int tag, int lastTagFocuse);

    void onButtonClick(int tag);
}
