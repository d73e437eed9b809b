/*
 * Shows flowing EPUB content sized to whichever is larger, the space offered or the content. It
 * injects the style script with the "reflowable" type and calls startPage after each load.
 */
package biz.valnonix.epub3reader.v2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;

import biz.valnonix.epub3reader.utils.Scripts;
import biz.valnonix.epubview.utils.ScriptGenerator;

public class ReflowableEpub3WebView extends AbstractEpub3WebView {

	public ReflowableEpub3WebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setLayoutParams(new EpubViewLayoutParams(false));
		final WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		setScrollbarFadingEnabled(true);
	}


	public ReflowableEpub3WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setLayoutParams(new EpubViewLayoutParams(false));
		final WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		setScrollbarFadingEnabled(true);
	}

	public ReflowableEpub3WebView(Context context) {
		super(context);
		super.setLayoutParams(new EpubViewLayoutParams(false));
		final WebSettings settings = getSettings();
		settings.setUseWideViewPort(false);
		settings.setLoadWithOverviewMode(false);
		setScrollbarFadingEnabled(true);
	}

	@Override
	public boolean isPrepaginated() {
		return false;
	}

	@Override
	public void setUpMeasuredSize(int availableWidth, int availableHeight) {
		// MeasureSpec.getSize removes the mode bits from the offered specs.
		final int measuredWidth = MeasureSpec.getSize(availableWidth);
		final int measuredHeight = MeasureSpec.getSize(availableHeight);

		// Both dimensions take the larger value. With 1080 offered, a content width of 1500 gives
		// 1500 and a content width of 800 gives 1080.
		int width = getContentWidth() < measuredWidth ? measuredWidth : getContentWidth();
		int height = Math.max(measuredHeight, getContentHeight());

		measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected String onPageSourceLoaded(String source) {
		source = super.onPageSourceLoaded(source);
		source = Scripts.generateStyleInjector().generate(new ScriptGenerator.ScriptBundleBuilder()
				.putHtmlSource(source)
				.putParentWidth(getParentWidth())
				.putParentHeight(getParentHeight())
				.putWebviewType("reflowable")
				.build());
		return source;
	}

	@Override
	public void load() {
		// startPage runs after super.load returns.
		super.load();
		startPage();
	}

	@Override
	public String getDebugTag() {
		return "vsbl";
	}
}
