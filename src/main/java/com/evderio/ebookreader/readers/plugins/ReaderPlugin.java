package com.evderio.ebookreader.readers.plugins;

import android.content.Context;

import androidx.annotation.Nullable;

import com.evderio.ebookreader.readers.listeners.BaseReaderAnnotationsListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSearchListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSettingsPluginListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSliderMenuListener;
import com.evderio.ebookreader.readers.models.PositionTextCursor;
import com.evderio.ebookreader.readers.ui.BaseReaderControllerBuilder;

import java.io.File;
import java.io.Serializable;

/**
 * ReaderPlugin have to manage all action related to specific book format
 */
public interface ReaderPlugin<Reader extends ReaderFragment, SliderMenuListener extends BaseReaderSliderMenuListener, AnnotationsListener extends BaseReaderAnnotationsListener, SettingsListener extends BaseReaderSettingsPluginListener, SearchListener extends BaseReaderSearchListener> extends Serializable {

    /**
     * Callback that is invoked when the book changes.
     */
    interface OnBookChangedListener {
        /**
         * Book was successfully initialized
         */
        void onBookChanged();
    }

    /**
     * Range of a stepped setting: the minimum, the maximum, the step and the default. Each getter
     * below may return null instead of an instance.
     */
    class StepProperties {
        public int min;
        public int max;
        public int step;
        public int defaultValue;

        public StepProperties(int min, int max, int step, int defaultValue) {
            this.min = min;
            this.max = max;
            this.step = step;
            this.defaultValue = defaultValue;
        }
    }

    SliderMenuListener getSliderMenuListener();

    AnnotationsListener getAnnotationsListener();

    SettingsListener getSettingsListener();

    SearchListener getSearchListener();

    /**
     * True when the book is shown page by page rather than scrolled.
     */
    boolean isPagedMode();

    /**
     * Whether this plugin opens the book file at the given path.
     */
    boolean canOpen(String path);

    /**
     * The type parameters bind the builder to this plugin's own fragment and listener types.
     */
    BaseReaderControllerBuilder<
            Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener>
    createControllerBuilder(Reader readerFragment);

    /**
     * Declared to throw any Exception, so callers must handle a book file that cannot be read.
     */
    ReaderBookMetadata readMetadata(Context context, File bookFile, File tempDir) throws Exception;

    enum ScrollingDirection {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Line spacing, font size and padding ranges. Each of these three may be null, so callers must
     * check before reading the step values.
     */
    @Nullable
    StepProperties getLineSpacingSteps();

    @Nullable
    StepProperties getFontSizeSteps();

    @Nullable
    StepProperties getPaddingSteps();

    ScrollingDirection getScrollingDirection();

    /**
     * True for a fixed-layout book, whose text settings (line spacing, padding) do not apply.
     */
    @Nullable
    boolean isFixedLayout();

    /**
     * Replaces the listener told when the book changes.
     */
    void setBookChangedListener(OnBookChangedListener onBookChangedListener);

    /**
     * Returns a new ReaderFragment of this plugin.
     */
    Reader getReaderFragment();

    /**
     * Method that checks if position is on the visible page.
     */
    boolean isPositionVisible(PositionTextCursor position);

    boolean isRangeInside(PositionTextCursor pointer1, PositionTextCursor pointer2, PositionTextCursor position1, PositionTextCursor position2);

    /**
     * Parses a stored position; a null or empty one gives the plugin's start position.
     */
    PositionTextCursor findPosition(String position);
}
