/*
 * Prepares chapter HTML for the reader's WebView and builds the JavaScript calls that are sent to
 * it. loadCoreScript reads the core script resource once into a static field. The generator from
 * createGenerator fills that script's placeholders with the page size, spine index and current
 * reading preferences. It then inserts the script before </head> and, except for prepaginated
 * pages, fixes the viewport at scale 1. The nested window classes build one-line calls into
 * window.domwalker and window.core, with text arguments escaped by jsString.
 */
package com.evderio.ebookreader.readers.epub.engine.utils;

import android.content.Context;
import android.os.Bundle;

import com.evderio.ebookreader.readers.epub.EpubPreferences;
import com.evderio.ebookreader.readers.epub.R;
import com.evderio.ebookreader.readers.epub.engine.highlights.Highlight;
import com.evderio.ebookreader.readers.epub.utils.FontFace;
import com.evderio.ebookreader.utils.UtilsColor;
import com.evderio.ebookreader.utils.UtilsInput;
import com.evderio.ebookreader.utils.UtilsString;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Scripts implements Serializable {
	public static String coreScript;
	/**
	 * Guards loadCoreScript so the resource is read only on the first call.
	 */
	private static boolean loaded;
	/**
	 * Group 1 captures the content attribute of a viewport meta tag quoted with either quote mark.
	 */
	private static final Pattern viewportPattern = Pattern.compile("<meta\\s*name\\s*=\\s*['\"]viewport['\"]\\s*content\\s*=\\s*['\"](.*)['\"]\\s*>");

	public static ScriptGenerator createGenerator() {
		// buildHtml reads coreScript, so loadCoreScript must have run before the generator is
		// used.
		return Scripts::buildHtml;
	}

	public static void loadCoreScript(Context context) {
		if (!loaded) {
			coreScript = UtilsInput.readRawResource(context, R.raw.core);
			loaded = true;
		}
	}

	private static void fixViewport(StringBuilder htmlSource) {
		Matcher matcher = viewportPattern.matcher(htmlSource);

		if (matcher.find()) {
			String viewportValue = matcher.group(1);
			int viewportEnd = matcher.end(1);

			if (viewportValue.indexOf("initial-scale") < 0) {
				// Every insert goes at the same offset, so later inserts land first: the content
				// width=device-width becomes width=device-width, maximum-scale=1, minimum-scale=1,
				// initial-scale=1.
				htmlSource.insert(viewportEnd, ", initial-scale=1");
			}
			if (viewportValue.indexOf("minimum-scale") < 0) {
				htmlSource.insert(viewportEnd, ", minimum-scale=1");
			}
			if (viewportValue.indexOf("maximum-scale") < 0) {
				htmlSource.insert(viewportEnd, ", maximum-scale=1");
			}
		} else {
			// buildHtml inserts this script tag before calling here, so the new meta tag lands
			// just ahead of it; a page with no </head> gets neither.
			int coreJsIndex = htmlSource.indexOf("<script id=\"core.js\">");
			if(coreJsIndex >= 0) {
				htmlSource.insert(coreJsIndex, "<meta name=\"viewport\" content=\"width=device-width, target-densitydpi=device-dpi, initial-scale=1, minimum-scale=1, maximum-scale=1, user-scalable=no\">");
			}
		}
	}

	private static String fontFamilyName(FontFace fontFace) {
		return fontFace.cssFamily;
	}

	private static String buildHtml(Bundle values) {
		// The htmlSource key is required; a missing one yields null, and the StringBuilder
		// constructor throws.
		StringBuilder htmlSource = new StringBuilder(values.getString("htmlSource"));
		int spineIndex = values.getInt("spineIndex");
		int parentWidth = values.getInt("parent width");
		int parentHeight = values.getInt("parent height");
		String webViewType = values.getString("webViewType", "");

		int fontSize = EpubPreferences.getFontSize();
		int padding = EpubPreferences.getPadding();
		int lineHeight = EpubPreferences.getLineHeight();

		String fontFamily;
		// The literal [null] is used both when overriding is off and when there is no FontFace at
		// the stored index.
		if (EpubPreferences.shouldOverrideFontFamily()) {
			fontFamily = FontFace.getFontAt(EpubPreferences.getFontFamily())
					.map(Scripts::fontFamilyName)
					.orElse("[null]");
		} else {
			fontFamily = "[null]";
		}

		String fontColor = UtilsColor.toHexColor(EpubPreferences.getTextColor());
		String fontBgColor = UtilsColor.toHexColor(EpubPreferences.getBackgroundColor());

		// Each replace swaps every occurrence of a #name# placeholder. Line height is stored as a
		// percentage, so 150 becomes 1.5.
		String coreScriptCopy = new StringBuilder().append("<script id=\"core.js\">").append(
				coreScript
						.replace("#spineIndex#", String.valueOf(spineIndex))
						.replace("#width#", String.valueOf(parentWidth))
						.replace("#height#", String.valueOf(parentHeight))
						.replace("#fontFamily#", fontFamily)
						.replace("#fontSize#", String.valueOf(fontSize))
						.replace("#webViewType#", webViewType)
						.replace("#fontColor#", fontColor)
						.replace("#fontBgColor#", fontBgColor)
						.replace("#padding#", String.valueOf(padding))
						.replace("#lineHeight#", UtilsString.format("%.1f", (lineHeight / 100f)))
		).append("</script>").toString();

		int headTagIndex = htmlSource.indexOf("</head>");
		// Without a closing head tag, the core script is not added.
		if (headTagIndex != -1) {
			htmlSource.insert(headTagIndex, coreScriptCopy);
		}

		// Prepaginated pages keep their own viewport.
		if (!"prepaginated".equals(webViewType)) {
			fixViewport(htmlSource);
		}

		return htmlSource.toString();
	}

	public static String delayedScript(String script, int delay) {
		// Wraps the script in setTimeout so it runs after delay milliseconds.
		return UtilsString.format("setTimeout(function(){%s},%d);", script, delay);
	}

	public static String safeScript(String script) {
		// Any JavaScript error is caught and reported through JSInterface.message instead of
		// stopping the page's script.
		return UtilsString.format("try{%s}catch(err){JSInterface.message('FATAL JS ERROR: '+err.message);}", script);
	}

	private static String jsString(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Builders for calls into the page's JavaScript.
	 */
	public static final class window {
		public static final class domwalker {
			public static String highlightRangesScript(List<Highlight.Bounds> rangesBounds) {
				StringBuilder script = new StringBuilder();
				// One getHighlightRangesRects call per range, joined together; an empty list gives
				// an empty string.
				for (Highlight.Bounds b : rangesBounds)
					script.append(UtilsString.format("window.domwalker.getHighlightRangesRects(%d,%d,%d,%d);", b.getStartLine(), b.getStartOffset(), b.getEndLine(), b.getEndOffset()));

				return script.toString();
			}

			public static String selectionRangesScript(Highlight.Bounds selection) {
				return UtilsString.format("window.domwalker.getSelectionRangesRects(%d,%d,%d,%d);", selection.getStartLine(), selection.getStartOffset(), selection.getEndLine(), selection.getEndOffset());
			}

			public static String highlightStartRectScript(int startLine, int startOffset) {
				return UtilsString.format("window.domwalker.getHighlightStartRect(%d,%d);", startLine, startOffset);
			}

			public static String invokeScript(int startLine, int startOffset, int endLine, int endOffset) {
				return UtilsString.format("window.domwalker.invoke(%d,%d,%d,%d);", startLine, startOffset, endLine, endOffset);
			}

			/**
			 * Runs the domwalker over the page that holds the point (x, y).
			 */
			public static String pointScript(int x, int y) {
				return UtilsString.format("window.domwalker.point(%d,%d);", x, y);
			}
		}

		public static final class core {
			public static String elementPositionScript(String selector) {
				return UtilsString.format("window.core.elementPosition('%s');", jsString(selector));
			}

			public static String fontFamilySetRefreshScript(String fontFamily) {
				// A null family is sent as the same [null] literal that buildHtml uses.
				return UtilsString.format("window.core.fontFamilySetRefresh('%s');", fontFamily == null ? "[null]" : jsString(fontFamily));
			}

			public static String fontSetScript(int fontColor, int bgColor) {
				return UtilsString.format("window.core.fontSet('%s','%s');", UtilsColor.toHexColor(fontColor), UtilsColor.toHexColor(bgColor));
			}

			public static String fontSizeSetRefreshScript(float percentage) {
				return UtilsString.format("window.core.fontSizeSetRefresh(%f);", percentage);
			}

			public static String interruptSearchScript() {
				return "window.core.interruptSearch();";
			}

			public static String lineHeightSetRefreshScript(int percentage) {
				// Converts a percentage to a factor as buildHtml does: 150 sends 1.5.
				return UtilsString.format("window.core.lineHeightSetRefresh(%.1f);", percentage / 100f);
			}

			public static String paddingSetRefreshScript(int padding) {
				return UtilsString.format("window.core.paddingSetRefresh(%d);", padding);
			}

			public static String searchScript(String query, int maxResults, int surround) {
				// Only the query is escaped; the two counts go in as plain numbers.
				return UtilsString.format("window.core.search('%s',%d,%d);", jsString(query), maxResults, surround);
			}
		}
	}
}
