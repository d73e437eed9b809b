/*
 * Connects the EPUB listeners to a reader controller. The constructor passes the plugin and the
 * fragment to BaseReaderControllerBuilder, which supplies the four inherited listener fields.
 * configure then hands the same controller to every one of those listeners, so slider menu,
 * annotations, settings and search events all act on one controller.
 */
package com.evderio.ebookreader.readers.epub;

import com.evderio.ebookreader.readers.epub.engine.fragments.Epub3Fragment;
import com.evderio.ebookreader.readers.epub.listeners.EpubAnnotationsListener;
import com.evderio.ebookreader.readers.epub.listeners.EpubSearchListener;
import com.evderio.ebookreader.readers.epub.listeners.EpubSettingsListener;
import com.evderio.ebookreader.readers.epub.listeners.EpubSliderMenuListener;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.ui.BaseReaderControllerBuilder;
import com.evderio.ebookreader.readers.ui.ReaderController;

public class EpubReaderControllerBuilder extends BaseReaderControllerBuilder<Epub3Fragment, EpubSliderMenuListener, EpubAnnotationsListener, EpubSettingsListener, EpubSearchListener> {
    public EpubReaderControllerBuilder(ReaderPlugin<Epub3Fragment, EpubSliderMenuListener, EpubAnnotationsListener, EpubSettingsListener, EpubSearchListener> plugin, Epub3Fragment fragment) {
        super(plugin, fragment);
    }

    @Override
    public void configure(ReaderController<Epub3Fragment> controller) {
        sliderMenuListener.setController(controller);
        annotationsListener.setController(controller);
        settingsListener.setController(controller);
        searchListener.setController(controller);
    }
}
