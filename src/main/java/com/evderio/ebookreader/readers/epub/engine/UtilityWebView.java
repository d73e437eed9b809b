/*
 * Invisible helper web view for page processing. It wraps each page's HTML with generated scripts
 * that carry its spine index, measured size and a type tag. Spine index and type must be set
 * before HTML is processed to take effect; spine index stays -1 until set.
 */
package com.evderio.ebookreader.readers.epub.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.evderio.ebookreader.readers.epub.engine.utils.ScriptGenerator;
import com.evderio.ebookreader.readers.epub.engine.utils.Scripts;
import com.evderio.ebookreader.readers.epub.engine.views.GenericEpub3WebView;

@SuppressLint("SetJavaScriptEnabled")
public class UtilityWebView extends GenericEpub3WebView {
    private int spineIndex = -1;
    private String webViewType;

    public UtilityWebView(Context context) {
        // The application context is used, so the view holds no reference to the caller's context.
        super(context.getApplicationContext());

        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);

        setVisibility(View.INVISIBLE);
    }

    @Override
    public void loadContent() {
        super.loadContent();

        // Content is displayed as soon as the base class has loaded it.
        displayHtml();
    }

    @Override
    protected String processHtml(String html) {
        html = super.processHtml(html);

        return Scripts.createGenerator().generate(new ScriptGenerator.ScriptBundleBuilder()
                .setHtmlSource(html)
                .setSpineIndex(spineIndex)
                .setParentWidth(getParentWidth())
                .setParentHeight(getParentHeight())
                .setWebViewType(webViewType)
                .build());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The size part is taken whatever the measure mode, e.g. exactly 1080 gives 1080, and
        // processHtml passes it to the scripts.
        setParentWidth(MeasureSpec.getSize(widthMeasureSpec));
        setParentHeight(MeasureSpec.getSize(heightMeasureSpec));
    }

    public void setSpineIndex(int spineIndex) {
        this.spineIndex = spineIndex;
    }

    public void setWebViewType(String webViewType) {
        this.webViewType = webViewType;
    }
}
