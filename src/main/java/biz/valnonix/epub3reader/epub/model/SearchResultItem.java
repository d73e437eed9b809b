/*
 * One search hit: matched text, paragraph index, the rectangles covering it and a spine width,
 * with a one-line text dump.
 */
package biz.valnonix.epub3reader.epub.model;

import android.graphics.Rect;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultItem {
    public String text;
    public int paragraphIndex;
    public List<Rect> rects = new ArrayList<Rect>();
    public int spineWidth;

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("Index: ").append(paragraphIndex).append("; ");

        // With no text or no rect list, only the index is printed.
        if (TextUtils.isEmpty(text) || rects == null) {
            return result.toString();
        }

        result.append("Text: ").append(text).append("; ");

        for (Rect rect : rects) {
            result.append("[ ").append(rect.left).append(", ");
            result.append(rect.top).append(", ");
            result.append(rect.right).append(", ");
            result.append(rect.bottom).append(" ]; ");
        }

        // Newlines in the text become spaces so the dump stays on one line.
        return result.toString().replace("\n", " ");
    }
}
