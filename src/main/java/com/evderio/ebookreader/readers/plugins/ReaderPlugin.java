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
     * Four plain step values with no range checks. Each getter below may return null instead of an
     * instance.
     */
    class StepProperties {
        public int stepOne;
        public int stepTwo;
        public int stepThree;
        public int stepFour;

        public StepProperties(int step1, int step2, int step3, int step4) {
            this.stepOne = step1;
            this.stepTwo = step2;
            this.stepThree = step3;
            this.stepFour = step4;
        }
    }

    SliderMenuListener getSliderMenuListener();

    AnnotationsListener getAnnotationsListener();

    SettingsListener getSettingsListener();

    SearchListener getSearchListener();

    boolean supportsSearch();

    /**
     * The type parameters bind the builder to this plugin's own fragment and listener types.
     */
    BaseReaderControllerBuilder<
            Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener>
    createControllerBuilder(Reader readerFragment);

    /**
     * Declared to throw any Exception, so callers must handle a book file that cannot be read.
     */
    ReaderBookMetadata loadBookMetadata(Context context, File bookFile, File tempDir) throws Exception;

    enum ScrollingDirection {
        HORIZONTAL,
        VERTICAL
    }

    /**
     * Each of these three may be null, so callers must check before reading the step values.
     */
    @Nullable
    StepProperties getHorizontalStepProperties();

    @Nullable
    StepProperties getVerticalStepProperties();

    @Nullable
    StepProperties getDefaultStepProperties();

    ScrollingDirection getScrollingDirection();

    @Nullable
    boolean hasScrollMode();

    /**
     * The interface offers no way to remove a listener once it is added.
     */
    void addBookChangedListener(OnBookChangedListener onBookChangedListener);

    /**
     * Returns the plugin's ReaderFragment.
     */
    Reader getReader();

    /**
     * Method that checks if position in current book.
     */
    boolean isPositionInBook(PositionTextCursor position);

    boolean isRangeInside(PositionTextCursor pointer1, PositionTextCursor pointer2, PositionTextCursor position1, PositionTextCursor position2);

    PositionTextCursor resolvePosition(String url);

    /**
     * Check if url is refers to something inside book content.
     */
    boolean isInternalLink(String url);
}
