/*
 * Web view for one spine item that runs its HTML through the script generator and sizes itself
 * either to the display or to its content. setPrepaginated sets the flag that decides whether
 * loadContent shows the HTML at once. It also sets the mode string passed to the generator, which
 * stays null until that call.
 */
package com.evderio.ebookreader.readers.epub.engine.views;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.evderio.ebookreader.readers.epub.engine.utils.ScriptGenerator;
import com.evderio.ebookreader.readers.epub.engine.utils.Scripts;
import com.evderio.ebookreader.utils.UtilsDisplay;

public class SpineEpub3WebView extends GenericEpub3WebView {
    private String pageMode;
    private boolean prepaginated;

    public SpineEpub3WebView(Context context) {
        super(context);
    }

    @Override
    public void loadContent() {
        super.loadContent();
        // Only reflowable content is displayed by this call; prepaginated content is not shown
        // here.
        if (!prepaginated) displayHtml();
    }

    @Override
    protected String processHtml(String originalHtml) {
        String modifiedHtml = super.processHtml(originalHtml);

        // The generator receives the HTML, the parent's width and height, and the page mode as the
        // web view type.
        modifiedHtml = Scripts.createGenerator()
                .generate(new ScriptGenerator.ScriptBundleBuilder()
                        .setHtmlSource(modifiedHtml)
                        .setParentWidth(getParentWidth())
                        .setParentHeight(getParentHeight())
                        .setWebViewType(pageMode)
                        .build());
        return modifiedHtml;
    }

    public void setPrepaginated(boolean isPrepaginated) {
        prepaginated = isPrepaginated;
        pageMode = isPrepaginated ? "prepaginated" : "reflowable";
    }

    /**
     * Prepaginated pages take the display size. Reflowable ones take at least their content size
     * in each dimension, and both results are then forced with EXACTLY.
     */
    void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        Point measureSpec;
        if (prepaginated) {
            measureSpec = UtilsDisplay.getDisplaySize(getContext());
        } else {
            measureSpec = new Point(Math.max(View.MeasureSpec.getSize(widthMeasureSpec), getContentWidth()),
                    Math.max(View.MeasureSpec.getSize(heightMeasureSpec), getContentHeight()));
        }
        measure(View.MeasureSpec.makeMeasureSpec(measureSpec.x, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(measureSpec.y, View.MeasureSpec.EXACTLY));
    }
}
