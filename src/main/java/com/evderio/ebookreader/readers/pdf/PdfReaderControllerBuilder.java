/*
 * Connects the PDF reader's listeners to its controller. The constructor passes the plugin and
 * fragment to the base builder. configure then gives the same ReaderController to the four
 * listener fields that the base builder holds.
 */
package com.evderio.ebookreader.readers.pdf;

import com.evderio.ebookreader.readers.pdf.listeners.PdfAnnotationsListener;
import com.evderio.ebookreader.readers.pdf.listeners.PdfSearchListener;
import com.evderio.ebookreader.readers.pdf.listeners.PdfSettingsListener;
import com.evderio.ebookreader.readers.pdf.listeners.PdfSliderMenuListener;
import com.evderio.ebookreader.readers.plugins.ReaderPlugin;
import com.evderio.ebookreader.readers.ui.BaseReaderControllerBuilder;
import com.evderio.ebookreader.readers.ui.ReaderController;

public class PdfReaderControllerBuilder
        extends BaseReaderControllerBuilder<PdfFragment, PdfSliderMenuListener, PdfAnnotationsListener, PdfSettingsListener, PdfSearchListener> {

    public PdfReaderControllerBuilder(ReaderPlugin<PdfFragment, PdfSliderMenuListener, PdfAnnotationsListener, PdfSettingsListener, PdfSearchListener> plugin, PdfFragment fragment) {
        super(plugin, fragment);
    }

    /**
     * Each listener is given the same controller instance, so slider menu, annotation, settings
     * and search actions all act on one controller.
     */
    @Override
    public void configure(ReaderController<PdfFragment> controller) {
        this.sliderMenuListener.setController(controller);

        annotationsListener.setController(controller);

        settingsListener.setController(controller);

        searchListener.setController(controller);
    }
}
