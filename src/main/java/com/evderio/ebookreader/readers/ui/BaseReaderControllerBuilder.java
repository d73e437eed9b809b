/*
 * Collects everything needed to create a ReaderController: the reader plugin and its reader
 * fragment are fixed at construction, along with the four listeners taken from that plugin, while
 * the activity, book, app plugin and arguments are set afterwards through chained with* calls.
 * build() passes the builder itself to the ReaderController constructor, so the controller reads
 * its inputs from this object's fields. Subclasses supply configure to apply reader-specific setup
 * to a controller.
 */
package com.evderio.ebookreader.readers.ui;

import android.os.Bundle;

import com.evderio.ebookreader.readers.AppReaderBook;
import com.evderio.ebookreader.readers.listeners.BaseReaderAnnotationsListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSearchListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSettingsPluginListener;
import com.evderio.ebookreader.readers.listeners.BaseReaderSliderMenuListener;
import com.evderio.ebookreader.readers.plugins.AppPlugin;
import com.evderio.ebookreader.readers.plugins.ReaderFragment;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;

public abstract class BaseReaderControllerBuilder
        <Reader extends ReaderFragment,
                SliderMenuListener extends BaseReaderSliderMenuListener,
                AnnotationsListener extends BaseReaderAnnotationsListener,
                SettingsListener extends BaseReaderSettingsPluginListener,
                SearchListener extends BaseReaderSearchListener> {
    /**
     * The four listener fields below are read from this plugin once, in the constructor, and never
     * reassigned.
     */
    protected final ReaderPlugin<Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener> readerPlugin;
    public final Reader reader;
    public final SliderMenuListener sliderMenuListener;
    public final AnnotationsListener annotationsListener;
    public final SettingsListener settingsListener;
    public final SearchListener searchListener;

    /**
     * These four fields stay null until the matching with* call; build() does not check them, so a
     * field never set reaches the controller as null.
     */
    protected ReaderActivity activity;
    public AppPlugin plugin;
    protected AppReaderBook book;
    protected Bundle args;

    public BaseReaderControllerBuilder(ReaderPlugin<Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener> readerPlugin, Reader reader) {
        this.readerPlugin = readerPlugin;
        this.reader = reader;
        sliderMenuListener = readerPlugin.getSliderMenuListener();
        settingsListener = readerPlugin.getSettingsListener();
        annotationsListener = readerPlugin.getAnnotationsListener();
        searchListener = readerPlugin.getSearchListener();
    }

    /**
     * Implemented by each subclass; receives a controller whose Reader type matches this
     * builder's.
     */
    public abstract void configure(ReaderController<Reader> controller);

    /**
     * Each with* method stores its argument and returns this, so calls can be chained in any
     * order; calling one twice keeps only the last value.
     */
    public final BaseReaderControllerBuilder<Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener> withActivity(ReaderActivity activity) {
        this.activity = activity;

        return this;
    }

    public final BaseReaderControllerBuilder<Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener> withBook(AppReaderBook book) {
        this.book = book;

        return this;
    }

    public final BaseReaderControllerBuilder<Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener> withPlugin(AppPlugin plugin) {
        this.plugin = plugin;

        return this;
    }

    public final BaseReaderControllerBuilder<Reader, SliderMenuListener, AnnotationsListener, SettingsListener, SearchListener> withArgs(Bundle args) {
        this.args = args;

        return this;
    }

    /**
     * Every call creates a new controller from the builder's current state; the builder is not
     * reset, so repeated calls share the same reader, listeners and settings.
     */
    public final ReaderController<Reader> build() {
        return new ReaderController<>(this);
    }
}
