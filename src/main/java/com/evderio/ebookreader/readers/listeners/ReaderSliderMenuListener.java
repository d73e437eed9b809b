/*
 * Contract for the slider menu. onMenuItemSelected receives one of seven Action values and returns
 * a boolean, getProgress supplies the current and total counts as a mutable ProgressData, and
 * detachController is implemented by the base listener to clear its controller.
 */
package com.evderio.ebookreader.readers.listeners;

import com.evderio.ebookreader.readers.plugins.ReaderFragment;

public interface ReaderSliderMenuListener<Reader extends ReaderFragment> {

    enum Action {
        ROTATION_LOCK, CONTENTS, ANNOTATIONS, SEARCH, SETTINGS, SHARE, BACK
    }

    class ProgressData {
        public int current;
        public int total;

        public ProgressData(int current, int total) {
            this.current = current;
            this.total = total;
        }
    }

    boolean onMenuItemSelected(Action action);
    ProgressData getProgress();
    void detachController();
}
