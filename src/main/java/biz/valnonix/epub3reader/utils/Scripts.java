/*
 * Builds the JavaScript that the reader injects into or sends to a WebView. init reads two raw
 * script resources once into static strings. generateStyleInjector later fills placeholders in the
 * first with the page size and current reading preferences and inserts both into the page head, so
 * init must run before any generate call. The other helpers format single JavaScript statements,
 * and run sends them as javascript: URLs.
 */
package biz.valnonix.epub3reader.utils;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import biz.valnonix.epub3reader.R;
import biz.valnonix.epub3reader.highlights.Highlight;
import biz.valnonix.epub3reader.highlights.HighlightProcessor;
import biz.valnonix.epubview.utils.ScriptGenerator;

import com.belnevo.ebookreader.preferences.EpubPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Locale;

public final class Scripts implements Serializable {
    private static final long serialVersionUID = -8185852857833552129L;

    public static final String JAVASCRIPT = "javascript:";
    public static final String DIRNAME = "scripts/";

    public static String before;
    public static String domwalker;

    /**
     * Set by init once both strings are loaded; while it is true, init returns without reading.
     */
    public static boolean isReady = false;

    public static void init(Context context) {
        if (!isReady) {

            String rawFilesContent[];
            // The order here must match the assignment order of before and domwalker below.
            int[] files = {R.raw.before, R.raw.domwalker};

            // One buffer and one output stream are shared by both reads, and the loader resets the
            // stream each time.
            byte[] buffer = new byte[8196];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            rawFilesContent = new String[files.length];

            int i = 0;
            for (int id : files) {
                rawFilesContent[i++] = loadTextFileFromResources(context, id, buffer, baos);
            }

            i = 0;

            before = rawFilesContent[i++];
            domwalker = rawFilesContent[i++];

            isReady = true;
        }
    }

    public static String insertJsFile(String htmlPage, String jsFileRelativePath) {
        // The page needs a </head> followed by more text, because split drops trailing empty
        // strings and split[1] would otherwise be out of range.
        String split[] = htmlPage.split("<\\/head>");

        return String.format("%s<script src=\"%s\"></script></head>%s", split[0], jsFileRelativePath, split[1]);

    }

    /**
     * Formats the script with given params and runs it in the view
     */
    public static void run(WebView view, String script, Object... params) {
        // Locale.ENGLISH keeps '.' as the decimal separator, so "f(%.1f)" with 1.5 yields f(1.5)
        // in every device locale.
        script = String.format(Locale.ENGLISH, script, params);
        view.loadUrl(JAVASCRIPT + script);
    }

    /**
     * A call with only a script picks this overload, so the script skips String.format and any '%'
     * in it stays as written; a null view does nothing.
     */
    public static void run(WebView view, String script) {
        if (view != null)
            view.loadUrl(JAVASCRIPT + script);
    }

    public static String wrapInTimeDelay(String script, int millis) {
        // Example: ("a();", 100) gives setTimeout(function(){a();},100);.
        return "setTimeout(function(){" + script + "}," + millis + ");";
    }

    public static String wrapInTryCatch(String script) {
        // Error reporting relies on a JavaScript object named JSInterface being present in the
        // page.
        return String.format("try{%s}catch(err){JSInterface.message('FATAL JS ERROR: ' + err.message);}", script);
    }

    /**
     * Builds calls of the given JS function for every stored highlight
     */
    public static String getHighlightsRects(String jsFunctionName, HighlightProcessor processor) {
        StringBuilder script = new StringBuilder();
        // Emits one call per stored highlight, so no highlights gives an empty string; name f with
        // a highlight 3,5 to 4,0 gives f(3,5,4,0);.
        for (Highlight highlight : processor.getStoredHighlights()) {
            script.append(String.format(Locale.ENGLISH, "%s(%d,%d,%d,%d);", jsFunctionName, highlight.getStartNodeNum(),
                    highlight.getStartPos(), highlight.getEndNodeNum(), highlight.getEndPos()));
        }
        return script.toString();
    }

    public static String getStartHighlightRect(int node, int character) {
        return String.format(Locale.ENGLISH, "getHighlightStartRect(%d,%d);", node, character);
    }

    /**
     * Builds a call of the given JS function for the current highlight
     */
    public static String getSelectionRangesRects(String jsFunctionName, HighlightProcessor processor) {
        // Requires a current highlight, whose start and end node numbers and positions become the
        // four arguments.
        Highlight current = processor.getCurrentHighlight();
        return String.format(Locale.ENGLISH, "%s(%d,%d,%d,%d);", jsFunctionName, current.getStartNodeNum(),
                current.getStartPos(), current.getEndNodeNum(), current.getEndPos());
    }

    /**
     * Creates a generator that injects the before and domwalker scripts into the html head
     */
    public static ScriptGenerator generateStyleInjector() {
        ScriptGenerator styleInjector = new ScriptGenerator() {

            @Override
            public String generate(Bundle input) {
                // The bundle must carry htmlSource, parent width, parent height and webview type
                // under these keys; a missing int reads as 0.
                String htmlSource = input.getString("htmlSource");
                StringBuilder html = new StringBuilder(htmlSource);

                int parent_width = input.getInt("parent width");
                int parent_height = input.getInt("parent height");
                String webview_type = input.getString("webview type");
                // Preferences are read on each generate call, so later changes apply to the next
                // page generated.
                float fontSize = EpubPreferences.getFontSize();
                String fontFamily = FontTypeUtils.getFontType(EpubPreferences.getFontType());
                // Colors go in as #RRGGBB, with alpha dropped.
                String textColor = ColorUtils.toStringRGB(EpubPreferences.getTextColor());
                String backgroundColor = ColorUtils.toStringRGB(EpubPreferences.getBackgroundColor());

                StringBuilder script = new StringBuilder("<script id=\"core.js\">");

                script
                        .append(
                                // Inject module core
                                before.replace("#width#", String.valueOf(parent_width))
                                        .replace("#height#", String.valueOf(parent_height))
                                        .replace("#fontFamily#", fontFamily)
                                        .replace("#fontSize#", String.valueOf(fontSize))
                                        .replace("#webviewType#", webview_type)
                                        .replace("#fontColor#", textColor)
                                        .replace("#fontBgColor#", backgroundColor)
                        )
                        // Inject module domwalker
                        .append(domwalker)
                                // close script tag
                        .append("</script>");

                // Insert the script before the closing head tag
                int index = html.indexOf("</head>");
                // With no </head>, the page comes back unchanged and without the scripts.
                if (index != -1)
                    html.insert(index, script);

                return html.toString();
            }
        };

        return styleInjector;
    }

    /**
     * Loads given raw resource to string
     */
    private static String loadTextFileFromResources(Context context, int raw, byte[] buffer, ByteArrayOutputStream baos) {
        InputStream is = null;
        String result = null;

        try {
            is = context.getResources().openRawResource(raw);

            // Clears bytes left from the previous resource, since the stream is shared.
            baos.reset();
            int read;
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
            }

            // Decodes with the platform default charset.
            result = new String(baos.toByteArray());

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

        // Returns null when reading fails, and init then stores that null in the matching static
        // string.
        return result;
    }

    public static class window {

        public static class core {
            public static String fontSet(String color, String backgroundColor) {
                return String.format("window.core.fontSet('%s', '%s');", color, backgroundColor);
            }

            public static String elementPosition(String anchor) {
                return String.format("window.core.elementPosition('%s');", anchor);
            }
        }

    }

}
